/*
 * Holds a sticker attachment's image address and size as VKAttachment.parse fills them.
 */
package ru.evlazo.app.fastmessenger.kateapi.model;

/**
 * A sticker attachment, with its own size in pixels.
 */
public class VKSticker {

    public String photo_352;
    public int width;
    public int height;
}
