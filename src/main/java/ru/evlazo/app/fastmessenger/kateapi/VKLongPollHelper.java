/*
 * Keeps one shared poller that first asks the API for a long-poll server and then calls that
 * server again and again with the latest ts. Each update it receives becomes a listener call
 * posted to the main looper. get must run before start, since it supplies the Handler and Api that
 * poll and dispatch use. Each start makes a fresh thread, and stop clears the field. The polling
 * loop checks that field before each request and each posted callback checks it again, so an old
 * thread's work is dropped after stop or a newer start.
 */
package ru.evlazo.app.fastmessenger.kateapi;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import ru.evlazo.app.fastmessenger.kateapi.model.VKMessage;

/**
 * Polls the web API's long-poll server on a thread of its own and hands each update to the
 * listeners on the UI thread. There is one helper; get hands it the Api to poll with.
 */
public class VKLongPollHelper {

    public interface VKOnLongPollListener {
        void onNewMessage(VKMessage message);

        void onUserTyping(long user_id, long flag);

        void onUserTypingInChat(long user_id, long chat_id);

        void onChangeMessagesCount(long newCount);
    }

    /**
     * The flag of a new message that the account sent itself.
     */
    private static final int OUTBOX = 2;

    private static VKLongPollHelper helper;

    private final ArrayList<VKOnLongPollListener> listeners = new ArrayList<VKOnLongPollListener>();
    private Handler handler;
    private Api api;
    /**
     * The thread that polls now; null once stopped. A thread that is no longer this one ends.
     */
    private volatile Thread thread;

    /**
     * Reuses the single instance but replaces its Handler and Api on every call, so the latest
     * caller's Api is used by the next start; listeners added earlier stay registered.
     */
    public static synchronized VKLongPollHelper get(Context context, Api api) {
        if (helper == null) helper = new VKLongPollHelper();
        helper.handler = new Handler(context.getMainLooper());
        helper.api = api;
        return helper;
    }

    public void addListener(VKOnLongPollListener listener) {
        // Duplicates are kept, so a listener added twice is called twice per update.
        listeners.add(listener);
    }

    public void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Hands the thread its own identity so the loop can tell when it has been
                // replaced.
                poll(Thread.currentThread());
            }
        });
        // A daemon thread does not keep the process alive while a request waits on the server.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the polling and forgets the listeners.
     */
    public void stop() {
        // The thread is not interrupted; it ends once its current request returns and the loop
        // sees the field no longer matches it.
        thread = null;
        listeners.clear();
    }

    private void poll(Thread current) {
        try {
            JSONObject server = api.getLongPollServer();
            // The first ts comes from the server info; each reply's ts then replaces it, so every
            // request asks only for newer updates.
            long ts = server.getLong("ts");
            while (thread == current) {
                // The server address and key from the first call are reused for every request this
                // thread makes.
                JSONObject answer = Api.get("http://" + server.getString("server") + "?act=a_check&key="
                        + server.getString("key") + "&ts=" + ts + "&wait=25&mode=2");
                ts = answer.getLong("ts");
                JSONArray updates = answer.getJSONArray("updates");
                for (int i = 0; i < updates.length(); i++) {
                    dispatch(updates.getJSONArray(i), current);
                }
            }
        } catch (Exception e) {
            // Any failure, network or parse, ends this thread's polling for good; nothing restarts
            // it.
            e.printStackTrace();
        }
    }

    private void dispatch(final JSONArray update, final Thread current) throws JSONException {
        // A message is built for every update but filled only for code 4, where index 1 is the id,
        // 2 the flags, 3 the peer, 4 the date and 5 the text.
        final VKMessage message = new VKMessage();
        if (update.getInt(0) == 4) {
            message.mid = update.getLong(1);
            // Flags 3 has the OUTBOX bit set, so that message counts as outgoing; flags 1 does
            // not.
            message.is_out = (update.getInt(2) & OUTBOX) != 0;
            message.uid = update.getLong(3);
            message.date = update.getLong(4);
            message.body = update.getString(5);
        }
        // One post per update, so listeners see updates in the order the server sent them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Drops an update whose thread was stopped or replaced after the post was made.
                if (thread != current) return;
                for (VKOnLongPollListener listener : listeners) {
                    // Codes other than 4, 61, 62 and 80 reach no listener.
                    switch (update.optInt(0)) {
                        case 4:
                            listener.onNewMessage(message);
                            break;
                        case 61:
                            listener.onUserTyping(update.optLong(1), update.optLong(2));
                            break;
                        case 62:
                            listener.onUserTypingInChat(update.optLong(1), update.optLong(2));
                            break;
                        case 80:
                            listener.onChangeMessagesCount(update.optLong(1));
                            break;
                    }
                }
            }
        });
    }
}
