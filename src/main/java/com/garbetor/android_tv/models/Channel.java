package com.garbetor.android_tv.models;

/**
 * Gson model of a channel, also used for the side menu and settings entries. Field names must
 * match the JSON keys exactly.
 */
public class Channel {
    public String id;
    public String name;
    public String poster_url;
    public String icon_tile;

    public Channel(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
