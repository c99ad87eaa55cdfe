// Stand-in for the messaging web API, which can't be reached here: a small HTTP server on this
// machine's loopback address. It holds users (with their access tokens), chats (with their members)
// and messages (with their attachments) in memory, loaded from a JSON file such as sample.json beside
// it, and answers the methods that kateapi.Api calls for the user whose token comes with the call,
// and the long-poll checks. Start: WebApiServer <data.json> [port], port 8080 by default.
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * Serves a JSON-over-HTTP imitation of the messaging API from in-memory data. Requests under
 * /method/ go through method, which finds the caller from access_token, and then through call,
 * which picks the action by the path's last part. Requests under /lp go to longPoll. Both are
 * synchronized on the server, so messages and event lists change one call at a time. messages.send
 * appends events to each recipient's list and wakes waiting long polls with notifyAll, while
 * longPoll's wait releases the lock so sends can go on meanwhile.
 */
public class WebApiServer {

    /** A chat's peer id in a long-poll event is this plus its id. */
    static final long CHAT_PEER = 2000000000L;

    /**
     * Each user object carries an id and a token; user matches the token, and profile strips it.
     */
    private final JSONArray users;
    /**
     * Each chat carries an id and a members array of user ids, read by isMember.
     */
    private final JSONArray chats;
    /** A message's id is its place in this list, from 1. */
    private final ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
    /** Each user's long-poll events; a "ts" is a place in that user's list. */
    private final HashMap<Long, ArrayList<JSONArray>> events = new HashMap<Long, ArrayList<JSONArray>>();
    private final HttpServer server;

    /**
     * Binds the loopback address only, so other machines can't reach it; with port 0 a free port
     * is chosen and getPort reports it.
     */
    public WebApiServer(JSONObject data, int port) throws IOException, JSONException {
        users = data.getJSONArray("users");
        chats = data.getJSONArray("chats");
        JSONArray list = data.getJSONArray("messages");
        for (int i = 0; i < list.length(); i++) {
            // put returns the same object, so the stored messages themselves gain ids 1, 2, 3 in
            // list order.
            messages.add(list.getJSONObject(i).put("id", i + 1));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A held long poll must not block the other calls.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/method/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    reply(exchange, method(exchange));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        server.createContext("/lp", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // longPoll catches every failure itself, so an unknown key gets an empty object.
                reply(exchange, longPoll(query(exchange)));
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the data file's path, read as UTF-8.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        WebApiServer server = new WebApiServer(data, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Web API stand-in: -Dapi.url=http://127.0.0.1:" + server.getPort() + "/method/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Any failure, including an unknown token or method, becomes an error object with error_msg,
     * still sent with status 200 by reply; success wraps call's result under response.
     */
    private synchronized JSONObject method(HttpExchange exchange) throws JSONException {
        try {
            HashMap<String, String> query = query(exchange);
            // A path of /method/users.get gives the method users.get.
            String method = exchange.getRequestURI().getPath().substring("/method/".length());
            return new JSONObject().put("response", call(method, user(query.get("access_token")), query, exchange));
        } catch (Exception e) {
            return new JSONObject().put("error", new JSONObject().put("error_msg", String.valueOf(e.getMessage())));
        }
    }

    private Object call(String method, long me, HashMap<String, String> query, HttpExchange exchange) throws JSONException {
        // Absent or blank ids read as 0, so a missing chat_id means a one-to-one dialog with
        // user_id.
        long chat = number(query.get("chat_id"));
        long peer = number(query.get("user_id"));
        JSONArray result = new JSONArray();
        switch (method) {
            case "users.get":
                // Unknown ids are skipped rather than failing the call.
                for (String id : query.get("user_ids").split(",")) {
                    JSONObject user = find(users, number(id));
                    if (user != null) result.put(profile(user));
                }
                return result;
            case "messages.getChatUsers":
                JSONArray members = member(chat, me).getJSONArray("members");
                for (int i = 0; i < members.length(); i++) result.put(profile(find(users, members.getLong(i))));
                return result;
            case "messages.getHistory":
                // Called only for its access check; a non-member gets an error before any message
                // is read.
                if (chat != 0) member(chat, me);
                // Walks from the newest message back, so items come out newest first.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    JSONObject m = messages.get(i);
                    boolean in = chat != 0 ? m.optLong("chat_id") == chat
                            : m.optLong("chat_id") == 0 && (m.getLong("from_id") == me && m.getLong("to") == peer
                            || m.getLong("from_id") == peer && m.getLong("to") == me);
                    if (in) result.put(view(m, me));
                }
                JSONArray page = new JSONArray();
                // Example: 25 matches with offset 0 and count 20 give the 20 newest as items and
                // count 25; a missing count reads 0 and gives an empty page.
                int offset = (int) number(query.get("offset"));
                int count = (int) number(query.get("count"));
                for (int i = offset; i < result.length() && i < offset + count; i++) page.put(result.get(i));
                return new JSONObject().put("count", result.length()).put("items", page);
            case "messages.getById":
                for (String id : query.get("message_ids").split(",")) {
                    // Ids are places from 1, so id 3 is index 2; out-of-range ids and messages the
                    // caller can't see are skipped.
                    int i = (int) number(id) - 1;
                    if (i >= 0 && i < messages.size() && visible(messages.get(i), me)) result.put(view(messages.get(i), me));
                }
                return new JSONObject().put("count", result.length()).put("items", result);
            case "messages.send":
                // Taking the size plus one keeps the new id equal to the message's place once it
                // is added below.
                JSONObject m = new JSONObject().put("id", messages.size() + 1).put("from_id", me)
                        .put("date", System.currentTimeMillis() / 1000).put("body", query.get("message"));
                if (chat != 0) {
                    m.put("chat_id", chat);
                    // Every chat member, the sender included, is a recipient; a non-member fails
                    // here, before anything is stored.
                    members = member(chat, me).getJSONArray("members");
                    for (int i = 0; i < members.length(); i++) result.put(members.getLong(i));
                } else {
                    // An unknown user_id makes find return null, so the call fails before the
                    // message is stored.
                    m.put("to", find(users, peer).getLong("id"));
                    result.put(peer);
                }
                messages.add(m);
                // A new unread message (flag 1) for each recipient, from its own side.
                for (int i = 0; i < result.length(); i++) {
                    // The sender gets no event for its own message.
                    if (result.getLong(i) == me) continue;
                    // Event layout: code 4, message id, flags, the peer as the recipient sees it
                    // (the chat peer or the sender's id), date in seconds, then body.
                    events(result.getLong(i)).add(new JSONArray().put(4).put(m.getLong("id")).put(1)
                            .put(chat != 0 ? CHAT_PEER + chat : me).put(m.getLong("date")).put(m.getString("body")));
                }
                // Wakes long polls held in longPoll; they resume once this call leaves the
                // monitor.
                notifyAll();
                return m.getLong("id");
            case "messages.getLongPollServer":
                // The token doubles as the long-poll key, and ts starts at the user's current
                // event count, so a check returns only events that come later.
                return new JSONObject().put("key", query.get("access_token")).put("ts", events(me).size())
                        .put("server", exchange.getRequestHeaders().getFirst("Host") + "/lp");
        }
        throw new IllegalArgumentException("Unknown method: " + method);
    }

    /** Holds the check until the key's user has an event at ts or later, or its wait passes. */
    private synchronized JSONObject longPoll(HashMap<String, String> query) {
        try {
            // An unknown key throws, and the catch answers with an empty object.
            ArrayList<JSONArray> queue = events(user(query.get("key")));
            int ts = (int) number(query.get("ts"));
            // wait is in seconds; when it is absent it reads 0 and the check returns at once.
            long end = System.currentTimeMillis() + 1000 * number(query.get("wait"));
            // Loops because a wake-up may come from another user's event; the lock is released
            // while waiting.
            while (queue.size() <= ts && System.currentTimeMillis() < end) {
                wait(end - System.currentTimeMillis());
            }
            // Example: ts 3 and two new events give updates at places 3 and 4 and ts 5 for the
            // next check; min keeps a ts beyond the list from failing.
            return new JSONObject().put("ts", queue.size()).put("updates", new JSONArray(queue.subList(Math.min(ts, queue.size()), queue.size())));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * A linear search by token; no match throws, and method turns that into this error message.
     */
    private long user(String token) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (user.optString("token").equals(token)) return user.optLong("id");
        }
        throw new IllegalArgumentException("User authorization failed");
    }

    private JSONObject member(long chat, long me) throws JSONException {
        if (!isMember(chat, me)) throw new IllegalArgumentException("Access to chat denied");
        return find(chats, chat);
    }

    /**
     * A missing chat gives false, so member reports denied access instead of failing on null.
     */
    private boolean isMember(long chat, long me) throws JSONException {
        JSONObject c = find(chats, chat);
        for (int i = 0; c != null && i < c.getJSONArray("members").length(); i++) {
            if (c.getJSONArray("members").getLong(i) == me) return true;
        }
        return false;
    }

    private boolean visible(JSONObject m, long me) throws JSONException {
        // Chat messages are visible to current members, dialog messages only to their sender and
        // receiver.
        if (m.optLong("chat_id") != 0) return isMember(m.getLong("chat_id"), me);
        return m.getLong("from_id") == me || m.getLong("to") == me;
    }

    /** The message as me sees it: user_id is the sender in a chat and the peer in a dialog. */
    private static JSONObject view(JSONObject m, long me) throws JSONException {
        boolean out = m.getLong("from_id") == me;
        // Copies through text so the stored message never gains out or user_id.
        JSONObject v = new JSONObject(m.toString()).put("out", out ? 1 : 0);
        // Example: a dialog message from 7 to 9 read by 7 gives out 1 and user_id 9; read by 9,
        // out 0 and user_id 7.
        return v.put("user_id", out && m.optLong("chat_id") == 0 ? m.getLong("to") : m.getLong("from_id"));
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        // Copied first so the stored user keeps its token while the reply never carries it.
        JSONObject p = new JSONObject(user.toString());
        p.remove("token");
        return p;
    }

    private static JSONObject find(JSONArray list, long id) {
        for (int i = 0; i < list.length(); i++) {
            // The first object with the id wins; null when none has it.
            if (list.optJSONObject(i).optLong("id") == id) return list.optJSONObject(i);
        }
        return null;
    }

    private ArrayList<JSONArray> events(long user) {
        // Creates a user's list on first use, so a user with no events yet has ts 0.
        if (!events.containsKey(user)) events.put(user, new ArrayList<JSONArray>());
        return events.get(user);
    }

    private static long number(String value) {
        // Non-numeric text throws NumberFormatException, which method reports as an error.
        return value == null || value.trim().isEmpty() ? 0 : Long.parseLong(value.trim());
    }

    private static HashMap<String, String> query(HttpExchange exchange) throws IOException {
        HashMap<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Names and values are URL-decoded; a repeated name keeps its last value.
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Declares the exact length before writing; closing the stream ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
