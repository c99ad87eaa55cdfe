/*
 * Parses one message object of the API's reply, attachments included, into public fields. Other
 * code reads these fields and sometimes rewrites them, as getMessagesHistory does with uid.
 */
package ru.evlazo.app.fastmessenger.kateapi.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A message. uid is the sender in a chat and the peer in a dialog; date is in Unix seconds.
 * action is set on service messages only, and action_mid names the user that it concerns.
 */
public class VKMessage {

    public long mid;
    public long uid;
    public long chat_id;
    public long date;
    public String body;
    public boolean is_out;
    public boolean read_state;
    public String action;
    public long action_mid;
    public ArrayList<VKAttachment> attachments = new ArrayList<VKAttachment>();

    /**
     * Dialog messages have chat_id 0, which is also what parse gives when the key is missing.
     */
    public boolean isChat() {
        return chat_id != 0;
    }

    public static VKMessage parse(JSONObject o) throws JSONException {
        VKMessage message = new VKMessage();
        message.mid = o.optLong("id");
        message.uid = o.optLong("user_id");
        message.chat_id = o.optLong("chat_id");
        message.date = o.optLong("date");
        message.body = o.optString("body");
        message.is_out = o.optInt("out") == 1;
        message.read_state = o.optInt("read_state") == 1;
        // The null default, unlike body's empty string, lets callers test action against null.
        message.action = o.optString("action", null);
        message.action_mid = o.optLong("action_mid");
        JSONArray attachments = o.optJSONArray("attachments");
        // A message without attachments keeps the empty list, never null, so callers can loop over
        // it without a check.
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            message.attachments.add(VKAttachment.parse(attachments.getJSONObject(i)));
        }
        return message;
    }
}
