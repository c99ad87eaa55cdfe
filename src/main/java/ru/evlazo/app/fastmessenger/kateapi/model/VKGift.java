/*
 * Holds a gift attachment's thumbnail address as VKAttachment.parse fills it.
 */
package ru.evlazo.app.fastmessenger.kateapi.model;

/**
 * A gift attachment.
 */
public class VKGift {

    public String thumb_256;
}
