/*
 * Pairs a message with its sender's profile and a Date made from its timestamp, for one row of the
 * conversation list.
 */
package ru.evlazo.app.fastmessenger.adapter;

import java.util.Date;

import ru.evlazo.app.fastmessenger.kateapi.model.VKFullUser;
import ru.evlazo.app.fastmessenger.kateapi.model.VKMessage;

/**
 * One row of the history: a message, its sender's profile (null if it is unknown) and its date.
 */
public class HistoryItems {

    public VKMessage message;
    public VKFullUser user;
    public Date date;

    /**
     * A date of 1500000000 seconds, for example, becomes 1500000000000 milliseconds; the long
     * literal keeps the product from overflowing an int.
     */
    public HistoryItems(VKMessage message, VKFullUser user) {
        this.message = message;
        this.user = user;
        // message.date is in Unix seconds.
        date = new Date(message.date * 1000L);
    }
}
