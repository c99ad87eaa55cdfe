/*
 * Holds an audio attachment's artist and title as VKAttachment.parse fills them.
 */
package ru.evlazo.app.fastmessenger.kateapi.model;

/**
 * An audio attachment.
 */
public class VKAudio {

    public String artist;
    public String title;
}
