/*
 * Reads one user object of the API's reply into public fields, with defaults for anything missing.
 */
package ru.evlazo.app.fastmessenger.kateapi.model;

import org.json.JSONObject;

/**
 * A user's profile. toString is the user's name.
 */
public class VKFullUser {

    public long uid;
    public String first_name;
    public String last_name;
    public String photo_50;
    public boolean online;
    /**
     * Unix seconds.
     */
    public long last_seen;

    public static VKFullUser parse(JSONObject o) {
        VKFullUser user = new VKFullUser();
        user.uid = o.optLong("id");
        user.first_name = o.optString("first_name");
        user.last_name = o.optString("last_name");
        // Unlike the names, which default to empty strings, a missing photo address stays null, so
        // callers can tell no photo from a blank one.
        user.photo_50 = o.optString("photo_50", null);
        // Only the value 1 counts as online; a missing key or 0 gives false.
        user.online = o.optInt("online") == 1;
        user.last_seen = o.optLong("last_seen");
        return user;
    }

    @Override
    public String toString() {
        return first_name + " " + last_name;
    }
}
