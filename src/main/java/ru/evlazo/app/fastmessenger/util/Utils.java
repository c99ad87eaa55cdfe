/*
 * Small helpers that run work on a new thread or on the main thread.
 */
package ru.evlazo.app.fastmessenger.util;

import android.os.Handler;
import android.os.Looper;

public class Utils {

    /**
     * Runs the work on a new background thread.
     */
    public static void thread(Runnable runnable) {
        // Each call starts a new thread; there is no pool.
        new Thread(runnable).start();
    }

    /**
     * Posts the work to the UI thread.
     */
    public static void runOnUi(Runnable runnable) {
        // Works from any thread, since the Handler is bound to the main looper rather than to the
        // caller's.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
