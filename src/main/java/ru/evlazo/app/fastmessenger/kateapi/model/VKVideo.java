/*
 * Holds a video attachment's preview and player addresses; getVideoUrl returns the player address
 * unchanged.
 */
package ru.evlazo.app.fastmessenger.kateapi.model;

/**
 * A video attachment: its preview image and the address that plays it.
 */
public class VKVideo {

    public String image_big;
    public String player;

    public String getVideoUrl() {
        return player;
    }
}
