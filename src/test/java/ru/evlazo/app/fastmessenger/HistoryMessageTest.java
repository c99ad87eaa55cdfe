/*
 * Checks the conversation screen, and the screens it opens, against a local web API server. The
 * server holds three users, one chat of all three and a set of messages. Before each test the
 * "api.url" property points Api at that server, and the account's token and id go into the default
 * preferences. open then starts the screen and waits until the list has an adapter. Because
 * loading runs on real threads, waitFor alternates short real sleeps with idling the main looper.
 * row builds a row straight from the adapter and lays it out 480 pixels wide so its children can
 * be read.
 */
package ru.evlazo.app.fastmessenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.time.Duration;
import java.util.concurrent.Callable;

import ru.evlazo.app.fastmessenger.kateapi.Api;
import ru.evlazo.app.fastmessenger.util.Account;
import ru.evlazo.app.fastmessenger.util.PhotoViewActivity;
import webapi.WebApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens HistoryMessage as the host does, for the account 5, against the web API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryMessageTest {

    /**
     * In seconds, like message dates; messages dated now fall on today, so their rows show a time.
     */
    static final long NOW = System.currentTimeMillis() / 1000;
    /**
     * Half past midnight on January 1 of the current year: a date in this year that is not today,
     * except on January 1 itself.
     */
    static final long THIS_YEAR;
    static {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 30);
        THIS_YEAR = c.getTimeInMillis() / 1000;
    }

    WebApiServer server;
    ActivityController<HistoryMessage> controller;
    HistoryMessage screen;

    @Before
    public void start() throws Exception {
        // Messages are listed in stored order; formatted fills the %d dates in turn, the first
        // with THIS_YEAR and the other eight with NOW, while the first message keeps a fixed date
        // in another year.
        server = new WebApiServer(new JSONObject(("""
            {"users": [
              {"id": 2, "first_name": "Anna", "last_name": "S", "online": 0, "last_seen": 1500000000, "token": "t2"},
              {"id": 3, "first_name": "Oleg", "last_name": "I", "online": 1, "token": "t3"},
              {"id": 5, "first_name": "Ivan", "last_name": "P", "online": 1, "token": "t5"}],
             "chats": [{"id": 1, "title": "Team", "members": [5, 2, 3]}],
             "messages": [
              {"from_id": 2, "to": 5, "date": 1500000000, "read_state": 1, "body": "https://example.org/a"},
              {"from_id": 5, "to": 2, "date": %d, "read_state": 1, "body": "out"},
              {"from_id": 2, "to": 5, "date": %d, "body": "new", "attachments": [
                {"type": "photo", "photo": {"src_big": "file:///p1.jpg"}},
                {"type": "video", "video": {"image_big": "file:///v.jpg", "player": "file:///v.mp4"}},
                {"type": "photo", "photo": {"src_big": "file:///p2.jpg"}}]},
              {"from_id": 2, "to": 5, "date": %d, "read_state": 1, "body": "b", "attachments": [
                {"type": "sticker", "sticker": {"photo_352": "file:///s.png", "width": 64, "height": 64}},
                {"type": "message", "message": {"user_id": 3, "body": "fwd"}},
                {"type": "audio", "audio": {"artist": "Kino", "title": "Song"}},
                {"type": "doc", "doc": {"title": "notes", "ext": "pdf"}},
                {"type": "gift", "gift": {"thumb_256": "file:///g.png"}}]},
              {"from_id": 2, "to": 5, "date": %d, "read_state": 1, "body": "b", "attachments": [{"type": "link", "link": {"url": "u"}}]},
              {"from_id": 2, "to": 5, "date": %d, "read_state": 1, "body": "b", "attachments": [{"type": "page", "page": {}}]},
              {"from_id": 3, "to": 5, "date": %d, "read_state": 1, "body": "hey"},
              {"from_id": 5, "chat_id": 1, "date": %d, "read_state": 1, "action": "chat_create"},
              {"from_id": 5, "chat_id": 1, "date": %d, "read_state": 1, "action": "chat_invite_user", "action_mid": 3},
              {"from_id": 3, "chat_id": 1, "date": %d, "read_state": 1, "body": "hello"}]}
            """).formatted(THIS_YEAR, NOW, NOW, NOW, NOW, NOW, NOW, NOW, NOW)), 0);
        // Every later Api.init reads this, the screen's and the test's own alike.
        System.setProperty("api.url", "http://127.0.0.1:" + server.getPort() + "/method/");
        // Signs in as user 5, with the token the server lists for that user.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("access_token", "t5").putLong("user_id", 5).commit();
    }

    @After
    public void stop() {
        // Skips teardown when a test has already destroyed the screen itself.
        if (controller != null && !screen.isDestroyed()) controller.pause().stop().destroy();
        server.stop();
    }

    void open(long uid, long cid, String name, String title) {
        // Set before the activity is built, so its views start in touch mode.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(HistoryMessage.class, new Intent().putExtra("uid", uid)
                .putExtra("cid", cid).putExtra("name", name).putExtra("title", title).putExtra("online", true)).setup();
        screen = controller.get();
        // An adapter on the list shows that the first history load has reached the UI thread.
        waitFor(() -> screen.lv.getAdapter() != null);
    }

    static void waitFor(Callable<Boolean> condition) {
        // Allows ten seconds of wall time; each pass sleeps 20 ms for worker threads, then runs 50
        // ms of main-looper work.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        } catch (Exception e) {
            // Wraps both the timeout assertion and any failure of the condition, so the test fails
            // with the cause attached.
            throw new AssertionError(e);
        }
    }

    View row(int position) {
        // A null convertView makes the adapter inflate a fresh row each time.
        View row = screen.adapter.getView(position, null, screen.lv);
        // Exact width and free height, so the row takes the height its content needs.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 480, row.getMeasuredHeight());
        return row;
    }

    static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    Intent nextStarted() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Falls back to the application's record when the activity itself recorded no start.
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void dialogListsHistoryOldestFirstWithPeerStatus() {
        // For a dialog the action bar shows the name extra, and the title extra goes unused.
        open(2, 0, "Anna", "unused");
        assertEquals("Anna", screen.getSupportActionBar().getTitle());
        // The separate online indicator stays hidden, and the status line below carries the state.
        assertEquals(View.GONE, screen.findViewById(R.id.online).getVisibility());
        // Six stored messages belong to the dialog between users 5 and 2, listed oldest first.
        assertEquals(6, screen.items.size());
        assertEquals("https://example.org/a", screen.items.get(0).message.body);
        assertEquals("Anna S", screen.items.get(0).user.toString());
        // The second row is the account's own outgoing message, so its sender is user 5.
        assertEquals("Ivan P", screen.items.get(1).user.toString());
        // Last visible position 5 means the list is scrolled down to the newest row.
        assertEquals(5, screen.lv.getLastVisiblePosition());
        // User 2 is offline with a last_seen, so the status line gives that moment as hours and
        // minutes.
        assertEquals("Was online at " + new SimpleDateFormat("HH:mm").format(1500000000000L), screen.userOnline.getText().toString());
        controller.pause().stop().destroy();

        // User 3 has online set to 1, so the status line reads as online.
        open(3, 0, "Oleg", null);
        assertEquals("Online", screen.userOnline.getText().toString());
    }

    @Test
    public void chatListsSendersAvatarsAndServiceMessages() {
        // For a chat the title extra is shown, and the name extra goes unused.
        open(0, 1, "unused", "Team");
        assertEquals("Team", screen.getSupportActionBar().getTitle());
        // The chat holds two service messages and one text message.
        assertEquals(3, screen.items.size());
        View service = row(0);
        CharSequence created = text(service, R.id.tvBody);
        // A service row's text is built from the acting user's name and the action, and the name
        // is set in bold.
        assertEquals("Ivan P создал(а) беседу", created.toString());
        assertEquals(Typeface.BOLD, ((android.text.Spanned) created).getSpans(0, 1, StyleSpan.class)[0].getStyle());
        // Service rows draw no bubble.
        assertNull(service.findViewById(R.id.mesdateContainer).getBackground());
        // The second service row names the user given by action_mid 3.
        assertEquals("Oleg I добавлен(а) в чат", text(row(1), R.id.tvBody).toString());
        View incoming = row(2);
        assertEquals("Oleg I", screen.items.get(2).user.toString());
        // Incoming chat rows show their sender's avatar.
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.ivAva).getVisibility());
    }

    @Test
    public void rowsShowSideBubbleDateUnreadDotAndOpenLinks() {
        open(2, 0, "Anna", null);
        // Rows 0, 1 and 2 are the incoming message from another year, the outgoing one dated this
        // year and the unread one dated now.
        View old = row(0);
        View out = row(1);
        View today = row(2);
        // Incoming rows lean to the start and outgoing rows to the end.
        assertEquals(Gravity.START, ((LinearLayout) old.findViewById(R.id.mainContainer)).getGravity() & Gravity.START);
        assertEquals(Gravity.END, ((LinearLayout) out.findViewById(R.id.mainContainer)).getGravity() & Gravity.END);
        // Bubbles are tinted by multiplying with one colour for incoming and another for outgoing.
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#1565c0"), PorterDuff.Mode.MULTIPLY),
                ((NinePatchDrawable) old.findViewById(R.id.mesdateContainer).getBackground()).getPaint().getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.parseColor("#00acc2"), PorterDuff.Mode.MULTIPLY),
                ((NinePatchDrawable) out.findViewById(R.id.mesdateContainer).getBackground()).getPaint().getColorFilter());
        // The date shows more the older a message is: the year for another year, day and month
        // within this year, and only the time for today.
        assertEquals(new SimpleDateFormat("d MMM, yyyy").format(1500000000000L), text(old, R.id.tvDate).toString());
        assertEquals(new SimpleDateFormat("d MMM").format(THIS_YEAR * 1000), text(out, R.id.tvDate).toString());
        assertEquals(new SimpleDateFormat("HH:mm").format(NOW * 1000), text(today, R.id.tvDate).toString());
        // The unread dot shows only on the message stored without read_state 1.
        assertEquals(View.GONE, old.findViewById(R.id.read).getVisibility());
        assertEquals(View.VISIBLE, today.findViewById(R.id.read).getVisibility());

        // Row 0's body is a bare link address.
        TextView link = (TextView) old.findViewById(R.id.tvBody);
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and then a lift, two pixels inside the padding, land on the link's first
            // character.
            link.dispatchTouchEvent(MotionEvent.obtain(time, time, action, link.getTotalPaddingLeft() + 2, link.getTotalPaddingTop() + 2, 0));
        }
        // The tap starts a view intent for the address.
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
    }

    @Test
    public void rowsShowEachAttachmentKind() {
        open(2, 0, "Anna", null);
        // Row 2 holds two photos and a video, and all three go into the photo container in
        // attachment order.
        ViewGroup photos = (ViewGroup) row(2).findViewById(R.id.photo_container);
        assertEquals(3, photos.getChildCount());
        // A photo opens the viewer with its address.
        photos.getChildAt(0).performClick();
        Intent photo = nextStarted();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("file:///p1.jpg", photo.getStringExtra("image"));
        // The video opens its player address.
        photos.getChildAt(1).performClick();
        assertEquals("file:///v.mp4", nextStarted().getDataString());

        // Row 3 holds five attachments of other kinds, each with its own child view.
        ViewGroup attachments = (ViewGroup) row(3).findViewById(R.id.attach_container);
        assertEquals(View.VISIBLE, attachments.getVisibility());
        assertEquals(5, attachments.getChildCount());
        View forward = attachments.getChildAt(1);
        // The forwarded message's sender is looked up in the background, so the name fills in
        // later.
        waitFor(() -> text(forward, R.id.tvName).length() > 0);
        assertEquals("Oleg I", text(forward, R.id.tvName).toString());
        assertEquals("fwd", text(forward, R.id.tvBody).toString());
        // The audio view shows the artist in the status field and the title below it.
        assertEquals("Kino", text(attachments.getChildAt(2), R.id.tvOnline).toString());
        assertEquals("Song", text(attachments.getChildAt(2), R.id.tvTitle).toString());
        assertEquals("notes", text(attachments.getChildAt(3), R.id.tvTitle).toString());
        // The extension is shown in upper case after a dot.
        assertEquals(".PDF", text(attachments.getChildAt(3), R.id.tvOnline).toString());
        // The gift shows as a bare image.
        assertTrue(attachments.getChildAt(4) instanceof ImageView);
        // A link attachment's address is appended straight after the body: "b" and "u" give "bu".
        assertEquals("bu", text(row(4), R.id.tvBody).toString());
        // A "page" attachment adds a line with a label under the body.
        assertEquals("b\nPage", text(row(5), R.id.tvBody).toString());
    }

    @Test
    public void sendShowsOneOutgoingRowAndTheServerStoresIt() throws Exception {
        open(2, 0, "Anna", null);
        PorterDuffColorFilter grey = new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
        // The send button is grey while the text box is empty.
        assertEquals(grey, screen.btnSend.getDrawable().getColorFilter());
        // A click with no text adds no row.
        screen.btnSend.performClick();
        assertEquals(6, screen.items.size());

        screen.text.setText("hi");
        // Typing tints the button with the primary colour.
        assertEquals(new PorterDuffColorFilter(screen.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY),
                screen.btnSend.getDrawable().getColorFilter());
        screen.btnSend.performClick();
        // After a send the button turns grey again, as it does for an empty box.
        assertEquals(grey, screen.btnSend.getDrawable().getColorFilter());
        // The row is added at once as outgoing, before the server answers.
        assertEquals(7, screen.items.size());
        assertTrue(screen.items.get(6).message.is_out);
        // Its id is filled in once the send call returns.
        waitFor(() -> screen.items.get(6).message.mid != 0);
        Account account = new Account();
        account.restore(screen);
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.add(screen.items.get(6).message.mid);
        // The server stored the text under that id.
        assertEquals("hi", Api.init(account).getMessagesById(ids).get(0).body);
        // Waits for any late update about the same message and checks that it is not added a
        // second time.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, screen.items.size());

        // A server that answers late must not hold up the click.
        try (ServerSocket slow = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket call = slow.accept();
                        Thread.sleep(2000);
                        call.close();
                    }
                } catch (Exception e) {
                }
            }).start();
            System.setProperty("api.url", "http://127.0.0.1:" + slow.getLocalPort() + "/method/");
            // Api reads the property only on init, so the screen's api is replaced directly.
            screen.api = Api.init(account);
            screen.text.setText("slow");
            long start = System.currentTimeMillis();
            screen.btnSend.performClick();
            // The click must return within a second, so the send cannot be running on the UI
            // thread.
            assertTrue(System.currentTimeMillis() - start < 1000);
            // The row appears even though the send will fail.
            assertEquals(8, screen.items.size());
        }
    }

    /** Sends a message as the account from elsewhere, so only a reload shows it. */
    void sendFromElsewhere(String token, long to, String text) throws Exception {
        Account account = new Account();
        account.access_token = token;
        // Any stored user's token works: t5 sends as the account and t2 as user 2; every optional
        // argument is null, so only the text goes out.
        Api.init(account).sendMessage(to, 0, text, null, null, null, null, null, null, null, null);
    }

    @Test
    public void pullAndMenuUpdateReload() throws Exception {
        open(2, 0, "Anna", null);
        // The message is stored on the server only; the open screen has not seen it yet.
        sendFromElsewhere("t5", 2, "first");
        // What the support library's SwipeRefreshLayout calls once a pull has ended.
        SwipeRefreshLayout.OnRefreshListener pull = (SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(screen.refresh, "mListener");
        pull.onRefresh();
        // The spinner is on while the reload runs.
        assertTrue(screen.refresh.isRefreshing());
        // While the reload runs, the list has been told of every change to its rows.
        Thread.sleep(500);
        assertEquals(screen.adapter.getCount(), screen.lv.getCount());
        // Seven rows once the reload lands, and the spinner is off again.
        waitFor(() -> screen.items.size() == 7 && !screen.refresh.isRefreshing());

        sendFromElsewhere("t5", 2, "second");
        // The Update menu item reloads the same way, without a pull.
        shadowOf(screen).clickMenuItem(R.id.menuUpdate);
        waitFor(() -> screen.items.size() == 8);
        assertEquals("second", screen.items.get(7).message.body);

        // A failed reload stops the spinner and says so; a pull on the empty list stops it too.
        server.stop();
        // With the server stopped, this reload fails.
        pull.onRefresh();
        waitFor(() -> !screen.refresh.isRefreshing());
        // A toast reports the failure.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        // Turns the spinner on by hand, so the next pull can be seen turning it off.
        screen.refresh.setRefreshing(true);
        pull.onRefresh();
        // The spinner is off at once, before any waiting.
        assertFalse(screen.refresh.isRefreshing());
    }

    @Test
    public void peerMessageIsAppendedOnceUntilTheScreenCloses() throws Exception {
        open(2, 0, "Anna", null);
        // Gives the long-poll thread time to reach the server before the message is sent.
        Thread.sleep(500);
        // User 2 sends to the account, and the screen can learn of it only through the long poll.
        sendFromElsewhere("t2", 5, "live");
        waitFor(() -> screen.items.size() == 7);
        assertEquals("live", screen.items.get(6).message.body);
        // The new row carries the sender's profile.
        assertEquals("Anna S", screen.items.get(6).user.toString());

        // After destroy the screen must stop reacting to updates.
        controller.pause().stop().destroy();
        sendFromElsewhere("t2", 5, "late");
        // Gives a late update time to arrive; idle then runs anything it posted.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, screen.items.size());
    }

    @Test
    public void materialsShowTheDialogsPhotosAndOpenTheViewer() {
        open(2, 0, "Anna", null);
        // The Materials menu item starts MaterialsActivity with the conversation's uid.
        shadowOf(screen).clickMenuItem(R.id.menuMaterials);
        Intent intent = nextStarted();
        assertEquals(2, intent.getLongExtra("uid", 0));
        MaterialsActivity materials = Robolectric.buildActivity(MaterialsActivity.class, intent).setup().get();
        GridView grid = (GridView) materials.findViewById(R.id.grid);
        // The dialog's history holds two photos; the video between them is not counted.
        waitFor(() -> grid.getCount() == 2);
        // A click on position 0 opens the first photo of that message.
        grid.performItemClick(null, 0, 0);
        Intent photo = shadowOf(materials).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("file:///p1.jpg", photo.getStringExtra("image"));
    }

    @Test
    public void photoViewerShowsTheImage() throws Exception {
        // A real 4 by 4 PNG file, so the image loader has something to decode.
        File png = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity viewer = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent().putExtra("image", png.toURI().toString())).setup().get();
        // The image arrives in the background, so the test waits for the drawable.
        waitFor(() -> ((ImageView) viewer.findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void homeFinishesAndAttachOpensPopup() {
        open(2, 0, "Anna", null);
        // The attach button opens a popup and leaves the screen open.
        screen.btnAtt.performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertFalse(screen.isFinishing());
        // The home arrow finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
