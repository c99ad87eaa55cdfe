/*
 * Holds a photo attachment's large image address, which the grid and the viewer load.
 */
package ru.evlazo.app.fastmessenger.kateapi.model;

/**
 * A photo attachment.
 */
public class VKPhoto {

    public String src_big;
}
