/*
 * Loads the stored access token and user id into public fields, which Api.init and the screens
 * then read.
 */
package ru.evlazo.app.fastmessenger.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The signed-in account: its access token and user id, as saved in the default shared preferences
 * under "access_token" and "user_id".
 */
public class Account {

    public String access_token;
    public long user_id;

    public void restore(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing is stored, the token is null and the user id is 0.
        access_token = prefs.getString("access_token", null);
        user_id = prefs.getLong("user_id", 0);
    }
}
