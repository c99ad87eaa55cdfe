/*
 * Holds a document attachment's title and extension as VKAttachment.parse fills them.
 */
package ru.evlazo.app.fastmessenger.kateapi.model;

/**
 * A document attachment. ext is its file extension without the dot.
 */
public class VKDocument {

    public String title;
    public String ext;
}
