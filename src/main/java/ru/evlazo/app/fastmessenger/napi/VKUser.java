/*
 * Names a user by id alone, with no profile fields.
 */
package ru.evlazo.app.fastmessenger.napi;

/**
 * A user as an event names one: by id only.
 */
public class VKUser {

    public long user_id;
}
