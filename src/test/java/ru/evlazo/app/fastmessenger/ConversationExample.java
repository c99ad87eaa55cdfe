/*
 * Runs the conversation screen under Robolectric against a live API and prints it as text. It
 * first stores the token and user id in the default preferences, where the screen's account is
 * restored from. It then builds the activity with the conversation extras and loops until time
 * runs out. Each pass runs the main looper and rebuilds a text picture of the title, the status
 * line and each row's direction, sender and body. The picture is printed only when it differs from
 * the last one.
 */
package ru.evlazo.app.fastmessenger;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.evlazo.app.fastmessenger.adapter.HistoryItems;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start, run by name only: saves the account given by -Dtoken and -Duser, opens the
 * conversation given by -Duid, -Dcid, -Dname and -Dtitle against the web API at -Dapi.url, and
 * prints its title, status line and rows, again whenever they change, for -Dseconds seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationExample {

    @Test
    public void run() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("access_token", System.getProperty("token")).putLong("user_id", Long.getLong("user", 0)).commit();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityController<HistoryMessage> controller = Robolectric.buildActivity(HistoryMessage.class, new Intent()
                .putExtra("uid", Long.getLong("uid", 0)).putExtra("cid", Long.getLong("cid", 0))
                .putExtra("name", System.getProperty("name")).putExtra("title", System.getProperty("title"))).setup();
        HistoryMessage screen = controller.get();
        String shown = "";
        // Runs for 20 seconds when -Dseconds is not given.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 20);
        while (System.currentTimeMillis() < end) {
            // The real sleep gives network threads time; idleFor then runs whatever they posted to
            // the main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            StringBuilder now = new StringBuilder("== " + screen.getSupportActionBar().getTitle() + " | " + screen.userOnline.getText() + "\n");
            for (int i = 0; i < screen.adapter.getCount(); i++) {
                HistoryItems item = screen.items.get(i);
                // Each row is inflated fresh from the adapter and read from there, without laying
                // out the list.
                View row = screen.adapter.getView(i, null, screen.lv);
                now.append(item.message.is_out ? "  > " : "  < ").append(item.user).append(": ")
                        .append(((TextView) row.findViewById(R.id.tvBody)).getText()).append('\n');
            }
            if (!now.toString().equals(shown)) System.out.print(shown = now.toString());
        }
        // Takes the screen through its closing lifecycle steps.
        controller.pause().stop().destroy();
    }
}
