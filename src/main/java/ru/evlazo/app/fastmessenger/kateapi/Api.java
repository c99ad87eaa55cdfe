/*
 * Builds GET request addresses for the messaging web API, runs them over HttpURLConnection and
 * turns the JSON replies into model objects. Every public call goes through sendRequest, which
 * adds the token and the non-null parameters and reads the reply through get. It throws an
 * IOException when the reply carries an "error" object. parseUsers and parseMessages then read the
 * "response" part. An instance keeps only the base address and the token between calls, and each
 * call blocks until its reply has been read.
 */
package ru.evlazo.app.fastmessenger.kateapi;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import ru.evlazo.app.fastmessenger.kateapi.model.VKFullUser;
import ru.evlazo.app.fastmessenger.kateapi.model.VKMessage;
import ru.evlazo.app.fastmessenger.util.Account;

/**
 * Calls the messaging web API's methods over HTTP for one account. The address of the methods is
 * the system property "api.url", the real service by default.
 */
public class Api {

    /**
     * Ends with a slash because sendRequest appends the method name directly, so an "api.url"
     * override must end with one too.
     */
    public static final String API_URL = "https://api.vk.com/method/";

    private final String url;
    private final String access_token;

    private Api(String url, String access_token) {
        this.url = url;
        this.access_token = access_token;
    }

    public static Api init(Account account) {
        // The property is read on every init, so a change reaches only Api objects made
        // afterwards; the token is taken at this point, so a later restore of the Account does not
        // reach this instance.
        return new Api(System.getProperty("api.url", API_URL), account.access_token);
    }

    /**
     * Here "response" is a bare array of user objects, unlike the history replies.
     */
    public ArrayList<VKFullUser> getChatUsers(long chat_id, String fields) throws IOException, JSONException {
        return parseUsers(sendRequest("messages.getChatUsers", "chat_id", String.valueOf(chat_id),
                "fields", fields).getJSONArray("response"));
    }

    /**
     * Newest first. me is the account's own id: outgoing messages come back with it as their uid.
     */
    public ArrayList<VKMessage> getMessagesHistory(long uid, long chat_id, long me, long offset, int count) throws IOException, JSONException {
        // A non-zero chat_id wins over uid: uid 2 with chat_id 1 asks for chat_id=1, and uid 2
        // with chat_id 0 asks for user_id=2.
        ArrayList<VKMessage> messages = parseMessages(sendRequest("messages.getHistory",
                chat_id != 0 ? "chat_id" : "user_id", String.valueOf(chat_id != 0 ? chat_id : uid),
                "offset", String.valueOf(offset), "count", String.valueOf(count)));
        for (VKMessage message : messages) {
            // Only outgoing messages change; incoming ones keep the user_id the reply gave.
            if (message.is_out) message.uid = me;
        }
        return messages;
    }

    public ArrayList<VKFullUser> getProfiles(Collection<Long> uids, Collection<String> domains, String fields,
                                             String name_case, String captcha_key, String captcha_sid) throws IOException, JSONException {
        // Ids and domains are sent comma-joined, so [2, 3] becomes "2,3"; a null domains
        // collection leaves that parameter out.
        return parseUsers(sendRequest("users.get", "user_ids", TextUtils.join(",", uids),
                "domains", domains == null ? null : TextUtils.join(",", domains), "fields", fields,
                "name_case", name_case, "captcha_key", captcha_key, "captcha_sid", captcha_sid).getJSONArray("response"));
    }

    /**
     * The profile of one user, or null where it can't be had.
     */
    public VKFullUser getProfile(long id) {
        try {
            ArrayList<Long> uids = new ArrayList<Long>();
            uids.add(id);
            // The field list goes out as one string, spaces included, after URL encoding.
            ArrayList<VKFullUser> users = getProfiles(uids, null, "photo_50, online, last_seen", null, null, null);
            // Both an empty reply and any failure give null, so callers check for null rather than
            // catch.
            return users.isEmpty() ? null : users.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends to the user uid, or to the chat chat_id where it isn't 0. Returns the new message's id.
     */
    public long sendMessage(long uid, long chat_id, String message, String title, String type, String attachments,
                            String forward_messages, String lat, String lon, String captcha_key, String captcha_sid) throws IOException, JSONException {
        // Null optional arguments drop out of the query, so a plain text message needs only an id
        // and message; lon goes out under the name "long".
        return sendRequest("messages.send", chat_id != 0 ? "chat_id" : "user_id",
                String.valueOf(chat_id != 0 ? chat_id : uid), "message", message, "title", title, "type", type,
                "attachment", attachments, "forward_messages", forward_messages, "lat", lat, "long", lon,
                "captcha_key", captcha_key, "captcha_sid", captcha_sid).getLong("response");
    }

    public ArrayList<VKMessage> getMessagesById(ArrayList<Long> message_ids) throws IOException, JSONException {
        // The ids go out comma-joined, and the reply is read like a history, from response.items.
        return parseMessages(sendRequest("messages.getById", "message_ids", TextUtils.join(",", message_ids)));
    }

    /**
     * The long-poll server's "server" address, its "key" and the first "ts" to ask for.
     */
    public JSONObject getLongPollServer() throws IOException, JSONException {
        return sendRequest("messages.getLongPollServer").getJSONObject("response");
    }

    /**
     * Calls a method with its parameters given as name, value pairs; a null value is left out.
     */
    private JSONObject sendRequest(String method, String... params) throws IOException, JSONException {
        // The token is always the first parameter, so every later one starts with '&'.
        StringBuilder request = new StringBuilder(url).append(method).append("?access_token=").append(encode(access_token));
        // params alternates names and values, so its length must be even.
        for (int i = 0; i < params.length; i += 2) {
            // Names go in as they are; values are URL-encoded as UTF-8, so "hi there" becomes
            // hi+there.
            if (params[i + 1] != null) request.append('&').append(params[i]).append('=').append(encode(params[i + 1]));
        }
        JSONObject root = get(request.toString());
        JSONObject error = root.optJSONObject("error");
        // An API error comes as a normal reply holding an error object; turning it into an
        // IOException with error_msg gives callers one exception type for both network and API
        // failures.
        if (error != null) throw new IOException(error.optString("error_msg"));
        return root;
    }

    static JSONObject get(String address) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // HttpURLConnection throws here for error statuses, so only successful bodies reach the
        // JSON parser.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until end of stream and decodes the whole body as UTF-8 at
            // once, so a character split across two chunks stays whole.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // Runs after the stream is closed, on failure as well as success.
            connection.disconnect();
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // String.valueOf turns a null into the text "null" instead of throwing.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    private static ArrayList<VKFullUser> parseUsers(JSONArray array) throws JSONException {
        ArrayList<VKFullUser> users = new ArrayList<VKFullUser>();
        // Keeps the reply's order.
        for (int i = 0; i < array.length(); i++) users.add(VKFullUser.parse(array.getJSONObject(i)));
        return users;
    }

    private static ArrayList<VKMessage> parseMessages(JSONObject root) throws JSONException {
        // History and getById replies both nest the list under response.items; a reply without it
        // throws JSONException.
        JSONArray items = root.getJSONObject("response").getJSONArray("items");
        ArrayList<VKMessage> messages = new ArrayList<VKMessage>();
        for (int i = 0; i < items.length(); i++) messages.add(VKMessage.parse(items.getJSONObject(i)));
        return messages;
    }
}
