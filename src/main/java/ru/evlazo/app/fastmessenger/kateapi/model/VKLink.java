/*
 * Holds a link attachment's address as VKAttachment.parse fills it.
 */
package ru.evlazo.app.fastmessenger.kateapi.model;

/**
 * A link attachment.
 */
public class VKLink {

    public String url;
}
