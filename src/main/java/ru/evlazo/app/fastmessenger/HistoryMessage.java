/*
 * Shows one VK conversation and lets the user send text into it: a dialog with one user when cid
 * is 0, otherwise a chat. onCreate reads the peer from the intent, builds the adapter, which joins
 * the long-poll helper, and then starts getHistory. getHistory's worker thread fetches the message
 * history and the senders' profiles, then fills the items list on the UI thread. MyTask shows an
 * outgoing row at once and then sends it through the API, while the adapter's long-poll callback
 * appends incoming messages from uid. The activity and HistoryAdapter share one ArrayList
 * instance, which HistoryAdapter draws as message bubbles with dates, read marks, avatars,
 * attachments or a bold line for chat actions.
 */
package ru.evlazo.app.fastmessenger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import ru.evlazo.app.fastmessenger.adapter.HistoryItems;
import ru.evlazo.app.fastmessenger.kateapi.Api;
import ru.evlazo.app.fastmessenger.kateapi.VKLongPollHelper;
import ru.evlazo.app.fastmessenger.kateapi.model.VKAttachment;
import ru.evlazo.app.fastmessenger.kateapi.model.VKFullUser;
import ru.evlazo.app.fastmessenger.kateapi.model.VKMessage;
import ru.evlazo.app.fastmessenger.napi.VKUser;
import ru.evlazo.app.fastmessenger.util.Account;
import ru.evlazo.app.fastmessenger.util.DBHelper;
import ru.evlazo.app.fastmessenger.util.PhotoViewActivity;
import ru.evlazo.app.fastmessenger.util.TextViewLinkHandler;
import ru.evlazo.app.fastmessenger.util.Utils;
import ru.evlazo.app.fastmessenger.view.CircleView;

/**
 * The class holds the screen's views and the peer ids, and its two AsyncTasks and the inner
 * adapter read these fields directly, so api, uid and cid are set in onCreate before the first
 * task starts.
 */
public class HistoryMessage extends AppCompatActivity {

    /**
     * The same instance is handed to HistoryAdapter, so clearing or adding here changes what the
     * adapter shows.
     */
    ArrayList<HistoryItems> items;
    ListView lv;
    HistoryAdapter adapter;
    Toolbar toolbar;
    String title, name;
    /**
     * cid 0 selects dialog mode throughout the class: the bar title, the header block and whose
     * profile fills the header. uid is passed with cid to the history and send calls, and in
     * dialog mode it is the user whose status the header shows.
     */
    long cid, uid;
    /**
     * Written by getHistory's worker thread and read afterwards on the UI thread to fill the
     * header.
     */
    VKFullUser user;
    /**
     * Restored from storage in onCreate; user_id is the signed-in user, used as the sender of
     * outgoing rows.
     */
    Account account = new Account();
    Api api;
    boolean online;
    TextView userOnline;
    LinearLayout ll;
    AppCompatEditText text;
    ImageView btnSend;
    ImageView btnAtt;
    SwipyRefreshLayout refresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        items = new ArrayList<>();
        // Restored first so that Api.init receives the stored account.
        account.restore(this);
        api = Api.init(account);
        // The adapter constructor registers itself as a long-poll listener and starts the helper
        // with api, so api is made first. onDestroy stops that helper again.
        adapter = new HistoryAdapter(getApplicationContext(), items);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ll = findViewById(R.id.online);
        text = findViewById(R.id.text);
        lv = findViewById(R.id.lv);
        refresh = findViewById(R.id.refresh);
        refresh.setColorScheme(R.color.online);
        refresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A refresh is ignored until the first load has filled the list, so two loads
                // never run at once; the pull's spinner stops. The list is cleared before
                // reloading because getHistory inserts into it rather than replacing it.
                if (items.isEmpty()) {
                    refresh.setRefreshing(false);
                    return;
                }
                if (refresh == null) return;
                items.clear();
                adapter.notifyDataSetChanged();
                // getHistory turns the spinner off again, both when the load succeeds and when it
                // fails.
                refresh.setRefreshing(true);
                new getHistory().execute();
            }
        });
        userOnline = findViewById(R.id.userOnline);
        btnAtt = findViewById(R.id.btnAddAttach);
        btnSend = findViewById(R.id.btnSend);
         // getExtras must be non-null or this throws. A missing numeric key reads as 0 and a
         // missing boolean as false, so an intent without cid opens dialog mode.
         uid = getIntent().getExtras().getLong("uid");
        cid = getIntent().getExtras().getLong("cid");
        title = getIntent().getExtras().getString("title");
        name = getIntent().getExtras().getString("name");
        online = getIntent().getExtras().getBoolean("online");
        // getHistory later sets userOnline's text only in dialog mode and hides ll in chat mode.
        if (cid == 0){
            ll.setVisibility(View.GONE);
            getSupportActionBar().setTitle(name);
        } else{
            ll.setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle(title);
        }
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Only non-empty text starts a send. execute() calls onPreExecute on this thread
                // before it returns, so MyTask copies the text before setText(null) clears the
                // field.
                if (!text.getText().toString().isEmpty()){
                    MyTask task = new MyTask();
                    task.execute();
                    text.setText(null);
                }
            }
        });
        btnAtt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });

        // One drawable instance is tinted in place and set on the button again on each change;
        // MULTIPLY multiplies the icon's pixels by grey or by colorPrimary.
        final Drawable ic_send = getResources().getDrawable(R.drawable.ic_send);

        // Sets the starting tint by the same empty or non-empty rule that the watcher applies.
        if (text.getText().toString().isEmpty()){
            ic_send.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
            btnSend.setImageDrawable(ic_send);
        } else {
            ic_send.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            btnSend.setImageDrawable(ic_send);
        }

        // All three callbacks apply the same rule to the field's current length, as above: grey
        // while it is empty, colorPrimary while it has text. afterTextChanged runs last and sees
        // the final text, so its result is the tint that stays.
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (text.getText().length() != 0) {
                    ic_send.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                    btnSend.setImageDrawable(ic_send);
                } else {
                    ic_send.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                    btnSend.setImageDrawable(ic_send);
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (text.getText().length() != 0) {
                    ic_send.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                    btnSend.setImageDrawable(ic_send);
                } else {
                    ic_send.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                    btnSend.setImageDrawable(ic_send);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (text.getText().length() != 0) {
                    ic_send.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
                    btnSend.setImageDrawable(ic_send);
                } else {
                    ic_send.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
                    btnSend.setImageDrawable(ic_send);
                }
            }
        });

        // A zero divider height leaves no line between bubbles.
        lv.setDividerHeight(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // First load. Until its worker posts results the list is empty, and that also makes
        // pull-to-refresh and the update menu item do nothing.
        new getHistory().execute();
    }

    /**
     * Shows the attach menu anchored to the tapped button.
     */
    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(HistoryMessage.this, view);
        popup.inflate(R.menu.attach);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Every item falls to default and the handler returns false, so a pick is reported
                // as not handled and nothing else happens.
                switch (menuItem.getItemId()) {
                    default:
                        break;
                }
                return false;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu popupMenu) {
                popupMenu.dismiss();
            }
        });
        popup.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the history menu, whose menuUpdate and menuMaterials items are handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The Up arrow enabled in onCreate ends this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.menuUpdate:
                // Same guard as pull-to-refresh: nothing happens while the list is empty, which
                // includes the time before the first load arrives. No spinner is started here,
                // though getHistory still calls setRefreshing(false) when it ends.
                if (!items.isEmpty()) {
                    items.clear();
                    adapter.notifyDataSetChanged();
                    new getHistory().execute();
                }
                break;
            case R.id.menuMaterials:
                // Hands the same uid and cid to MaterialsActivity.
                startActivity(new Intent(this, MaterialsActivity.class).
                        putExtra("uid", uid).
                        putExtra("cid", cid));
                break;
        }
        // Every branch falls through to super, so the result always comes from the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the conversation. doInBackground only starts a plain Thread and returns null at once,
     * so onPreExecute and onPostExecute run around that start and not around the load; the thread
     * reports back itself through runOnUiThread.
     */
    private class getHistory extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final Void... voids) {
            // The network calls run on this thread, and everything that touches views is posted to
            // the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (cid != 0) {
                            // In chat mode the chat's members are requested first, and a failure
                            // here ends the whole load in the catch below.
                            ArrayList<VKFullUser> chatUsers = api.getChatUsers(cid, "nickname, photo_200, photo_50, online, invited_by, last_seen");
                            ArrayList<Long> chatUserIds = new ArrayList<Long>();
                            for (VKFullUser chatUser: chatUsers){
                                chatUserIds.add(chatUser.uid);
                            }
                        }
                        // The keys become the distinct sender ids of the loaded messages, e.g.
                        // messages from users 5, 7 and 5 give keys {5, 7}. Values start as null
                        // and are replaced by the fetched profiles.
                        HashMap<Long, VKFullUser> mapUsers = new HashMap<Long, VKFullUser>();
                            ArrayList<VKMessage> apiMessagesHistory = api.getMessagesHistory(uid, cid, account.user_id, 0, 200);
                            for (VKMessage message : apiMessagesHistory) {
                                mapUsers.put(message.uid, null);
                            }
                            // Only the key set is sent, so each sender is requested once however
                            // many messages they wrote.
                            ArrayList<VKFullUser> apiProfiles = api.getProfiles(mapUsers.keySet(), null, "nickname, photo_200, photo_50, online, users_count, last_seen", null, null, null);
                            for (int i = 0; i < apiProfiles.size(); i++)
                            {
                                // The field keeps whichever profile came last in the response, and
                                // a dialog then takes its peer's. The header block below reads its
                                // online and last_seen values.
                                user = apiProfiles.get(i);
                                mapUsers.put(user.uid, user);
                            }
                            // This is null when the response held no profile for uid, and the
                            // header code below catches that case.
                            if (cid == 0) user = mapUsers.get(uid);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is filled here, on the UI thread that draws it. Each
                                // message is inserted at index 0, which reverses the API order. If
                                // the API returns newest first, e.g. [m3, m2, m1], the list ends as
                                // [m1, m2, m3], with the newest at the bottom.
                                for (VKMessage message : apiMessagesHistory){
                                    // A sender missing from the profile response gets a null user
                                    // here; the adapter's avatar loading catches that.
                                    items.add(0, new HistoryItems(message, mapUsers.get(message.uid)));
                                }
                                if (cid == 0){
                                    try {
                                        // last_seen is in seconds and is multiplied by 1000 for
                                        // the millisecond format call, e.g. 3600 becomes 3600000,
                                        // and only hour and minute are shown. Any exception, such
                                        // as a null user, is printed and leaves the header text as
                                        // it was.
                                        if (user.online){
                                            userOnline.setText("Online");
                                        } else {
                                            getSupportActionBar().setSubtitle(null);
                                            userOnline.setText("Was online at " + new SimpleDateFormat("HH:mm").
                                                    format(user.last_seen * 1000L));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ll.setVisibility(View.GONE);
                                }
                                // Setting the adapter after the rows are in and then selecting
                                // position getCount() shows the list scrolled to its last row.
                                lv.setAdapter(adapter);
                                lv.setSelection(adapter.getCount());
                                refresh.setRefreshing(false);
                            }
                        });
                    } catch (final Exception e){
                        // On a failure the spinner stops and the error is shown. The list stays
                        // as it was.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refresh.setRefreshing(false);
                                Toast.makeText(HistoryMessage.this, "Could not load messages: " + e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Sends the typed text. The row is shown before the network call, and the send result only
     * fills in mid and the sender profile afterwards. An AsyncTask runs once, so each click makes
     * a new instance.
     */
    class MyTask extends AsyncTask<Void, Void, Void> {

        VKMessage message = new VKMessage();
        HistoryItems messageItem;
        String msg_text;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            msg_text = text.getText().toString();
            message.body = msg_text;
            message.uid = account.user_id;
            message.is_out = true;
            // Dividing by 1000 gives whole seconds, e.g. 12,345 ms becomes 12.
            message.date = System.currentTimeMillis() / 1000;
            // The sender's profile is fetched in doInBackground, off the UI thread.
            messageItem = new HistoryItems(message, null);
            // Appended at the end, which is the bottom of the list, where a load puts its last
            // row.
            items.add(messageItem);
            adapter.notifyDataSetChanged();
            lv.smoothScrollToPosition(adapter.getCount());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs off the UI thread. If either call throws, the exception is printed and the
                // row stays in the list with what was set before the failure, e.g. mid keeps its
                // initial value when sendMessage fails.
                messageItem.user = api.getProfile(account.user_id);
                message.mid = api.sendMessage(uid, cid, msg_text, null, null, null, null, null, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Redraws the row now that messageItem.user may be set, and scrolls to the end again.
            adapter.notifyDataSetChanged();
            lv.smoothScrollToPosition(adapter.getCount());
        }
    }

    /**
     * Adapter over the shared items list that draws each message bubble and, as a long-poll
     * listener, appends new incoming messages.
     */
    public class HistoryAdapter extends BaseAdapter implements VKLongPollHelper.VKOnLongPollListener {

        ArrayList<HistoryItems> items;
        /**
         * The row being drawn by getView. getAttachments reads it for page, wall and link text, so
         * it only refers to the right row during that call.
         */
        HistoryItems item;
        Context context;
        LayoutInflater inflater;
        /**
         * One formatter for all rows; getView sets its pattern for each row just before
         * formatting.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        public VKLongPollHelper helper;
        /**
         * Set once when the adapter is built and used as the present moment when choosing a date
         * pattern.
         */
        Date date;
        /**
         * The current row's bubble, set in getView and read by getAttachments to drop the bubble
         * background under a sticker.
         */
        LinearLayout mesdateContainer;
        /**
         * Last profile fetched by getUser, written from its background thread.
         */
        VKFullUser user2;

        /**
         * Keeps the list by reference, so later changes made through the activity's items field
         * appear here. Also opens the DBHelper kept in help and records the creation time.
         */
        public HistoryAdapter(Context context, ArrayList<HistoryItems> items) {
            this.items = items;
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            helper = VKLongPollHelper.get(getApplicationContext(), api);
            helper.addListener(this);
            helper.start();
            help = DBHelper.get(context);
            help.open();
            date = new Date(System.currentTimeMillis());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when rows are inserted at the front.
            return i;
        }

        /**
         * Builds each row: picks the outgoing or incoming layout, formats the date, colors the
         * bubble, loads the avatar, adds attachments and, for a chat action, replaces the body
         * with a bold line.
         */
        @SuppressLint("SimpleDateFormat")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            item = (HistoryItems) getItem(position);
            View view;
            // A new row is inflated on every call instead of reusing convertView, so the
            // containers that getAttachments fills always start empty.
            if (item.message.is_out){
                view = inflater.inflate(R.layout.history_view2, parent, false);
            } else {
                view = inflater.inflate(R.layout.history_view, parent, false);
            }

            ImageView ivAva = view.findViewById(R.id.ivAva);
            final CircleImageView ivRead = view.findViewById(R.id.read);
            final TextView tvDate = view.findViewById(R.id.tvDate);
            final TextView tvBody = view.findViewById(R.id.tvBody);
            final LinearLayout container = view.findViewById(R.id.mainContainer);
            mesdateContainer = view.findViewById(R.id.mesdateContainer);

            // Checks go from year to month to day of month, each comparing against date. Example:
            // same year and month, day 5 for date and day 3 for the message, so 5 > 3 gives d MMM.
            // A message from the same day falls through to HH:mm, and since date is never
            // refreshed the checks always compare with the moment the adapter was built.
            if (date.getYear() > item.date.getYear()){
                sdf.applyPattern("d MMM, yyyy");
            } else if (date.getMonth() > item.date.getMonth()) {
                sdf.applyPattern("d MMM");
            } else if (date.getDate() > item.date.getDate()) {
                sdf.applyPattern("d MMM");
            } else {
                sdf.applyPattern("HH:mm");
            }

            tvDate.setText(sdf.format(item.date.getTime()));
            // This color is overwritten below; the last setTextColor call, #b8b8b8, is the one
            // shown.
            tvDate.setTextColor(Color.parseColor("#858585"));

            final Drawable bg = context.getResources().getDrawable(R.drawable.ic_msg_bg);

            // The read mark is shown only for unread messages.
            if (!item.message.read_state){
                ivRead.setVisibility(View.VISIBLE);
            } else ivRead.setVisibility(View.GONE);

            // Chat messages load their sender's avatar here. A null user throws inside the try,
            // and the avatar then keeps its layout state.
            if (item.message.isChat()) {
                try {
                    Picasso.with(context).load(item.user.photo_50).placeholder(R.drawable.camera_200).into(ivAva);
                    ivAva.setVisibility(View.VISIBLE);
                } catch (Exception e) {e.printStackTrace();}
            }

            tvBody.setTextColor(Color.WHITE);
            tvDate.setTextColor(Color.WHITE);

            // Outgoing bubbles sit at the end with one tint and no avatar, incoming ones at the
            // start with another tint and the sender's avatar. This overrides the chat avatar
            // visibility set above.
            if (item.message.is_out){
                container.setGravity(Gravity.END);
                bg.setColorFilter(Color.parseColor("#00acc2"), PorterDuff.Mode.MULTIPLY);
                ivAva.setVisibility(View.GONE);
            } else {
                container.setGravity(Gravity.START);
                bg.setColorFilter(Color.parseColor("#1565c0"), PorterDuff.Mode.MULTIPLY);
                ivAva.setVisibility(View.VISIBLE);
                try {
                    Picasso.with(context).load(item.user.photo_50).placeholder(R.drawable.camera_200).into(ivAva);
                } catch (Exception e) {e.printStackTrace();}
            }
            tvDate.setTextColor(Color.parseColor("#b8b8b8"));
            // Set before getAttachments so that a sticker can then make the bubble transparent.
            mesdateContainer.setBackground(bg);

            ArrayList<VKAttachment> attachments = item.message.attachments;

            // The body goes in first, since a link, page or wall attachment writes its own text
            // over it. attachments must not be null. An empty list adds nothing.
            tvBody.setText(item.message.body);
            getAttachments(attachments, view, tvBody);

            // Link taps open the URL with ACTION_VIEW. NEW_TASK is needed because context is the
            // application context passed in from onCreate, not an activity.
            tvBody.setMovementMethod(new TextViewLinkHandler() {
                @Override
                public void onLinkClick(final String url) {
                    final Intent viewIntent = new Intent("android.intent.action.VIEW",
                            Uri.parse(url));
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(viewIntent);
                }
            });

            // A service message replaces the body with a bold line that names item.user, so
            // item.user must be non-null here or toString throws. An action outside the listed
            // cases leaves the text empty, which gives an empty line.
            if (!TextUtils.isEmpty(item.message.action)) {
                String messageActionText = "";
                switch (item.message.action) {
                    case "chat_photo_update":
                        messageActionText += item.user.toString() + " обновил(а) фото беседы";
                        break;
                    case "chat_photo_remove":
                        messageActionText += item.user.toString() + " удалил(а) фото беседы";
                        break;

                    case "chat_create":
                        messageActionText += item.user.toString() + " создал(а) беседу";
                        break;
                    case "chat_title_update":
                        messageActionText += item.user.toString() + " обновил(а) название беседы";
                        break;
                    case "chat_invite_user":
                         // Names the added user, found among the rows' senders, else the sender.
                         VKFullUser added = item.user;
                         // The loop does not stop at a match, so when several rows match, the last
                         // one in the list is used.
                         for (HistoryItems row : items) if (row.user != null && row.user.uid == item.message.action_mid) added = row.user;
                         messageActionText += added.toString() + " добавлен(а) в чат";
                        break;
                    case "chat_kick_user":
                        // If the removed id equals the sender's own id the line says the sender
                        // left, otherwise that the sender removed a user. Either way the suffix is
                        // written first and then prefixed with the sender's name.
                        if (item.user.uid == item.message.action_mid) {
                            messageActionText += " покинул(а) беседу";
                            messageActionText = item.user.toString() + messageActionText;
                        } else {
                            messageActionText += " исключил(а) пользователя";
                            messageActionText = item.user.toString() + messageActionText;
                        }
                        break;
                }
                // Bold dark text with no bubble background marks the row as a service line.
                tvBody.setText(Html.fromHtml("<b>" +  messageActionText  + "</b>"));
                tvBody.setTextColor(Color.parseColor("#212121"));
                mesdateContainer.setBackground(null);
            }

            return view;
        }

        /**
         * Fetches one full profile on a background thread via Utils.thread and keeps it in user2.
         * Nothing is returned, and a failure is only printed.
         */
        private void getUser(final long id){
            Utils.thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        ArrayList<Long> uids = new ArrayList<Long>();
                        uids.add(id);
                        ArrayList<VKFullUser> profiles = api.getProfiles(uids, null, "counters, photo_id, verified, sex, bdate, city, country, home_town, has_photo, " +
                                "photo_50, photo_100, photo_200_orig, photo_200, photo_400_orig, photo_max, photo_max_orig, online, lists, domain, has_mobile, " +
                                "contacts, site, education, universities, schools, status, last_seen, followers_count, common_count, occupation, nickname, relatives, " +
                                "relation, personal, connections, exports, wall_comments, activities, interests, music, movies, tv, books, games, about, quotes, " +
                                "can_post, " +
                                "can_see_all_posts, can_see_audio, can_write_private_message, can_send_friend_request, is_favorite, is_hidden_from_feed, timezone, " +
                                "screen_name, maiden_name, crop_photo, is_friend, friend_status, career, military, blacklisted, blacklisted_by_me. ", null, null, null);
                        // One id is requested, so this leaves user2 as the last profile in the
                        // response, and unchanged when the response is empty.
                        for (VKFullUser user1 : profiles) {
                            user2 = user1;
                        }
                    } catch (final Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Long-poll callback. update appends on its own thread later, so this notifyDataSetChanged
         * runs before that row exists, and the append refreshes the list itself.
         */
        @Override
        public void onNewMessage(VKMessage message) {
            update(message);
            notifyDataSetChanged();
        }

        /**
         * Typing and counter events are received but not acted on.
         */
        @Override
        public void onUserTyping(long user_id, long flag) {
        }

        @Override
        public void onUserTypingInChat(long user_id, long chat_id) {
        }

        @Override
        public void onChangeMessagesCount(long newCount) {

        }

        /**
         * Handles one long-poll message: outgoing ones are skipped, and an incoming one is kept
         * only when its sender equals uid. The full message and the sender profile are fetched off
         * the UI thread, then the row is appended at the end on the UI thread.
         */
        private void update(final VKMessage message) {
            if (!message.is_out)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (message.uid == uid) {
                                ArrayList<Long> mids = new ArrayList<Long>(1);
                                mids.add(message.mid);
                                // An empty result makes get(0) throw; the catch below prints it
                                // and nothing is added.
                                final VKMessage newMessage = api.getMessagesById(mids).get(0);
                                mids.clear();
                                final VKFullUser finalUser = api.getProfile(newMessage.uid);
                                Utils.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Guards only against a duplicate of the last row: with 3
                                        // rows whose last mid is 42, a new mid 42 is skipped and
                                        // mid 43 becomes row 3. An empty list always takes the
                                        // message.
                                        if (items.isEmpty() || items.get(adapter.getCount() - 1).message.mid != newMessage.mid) {
                                            items.add(new HistoryItems(newMessage, finalUser));
                                            adapter.notifyDataSetChanged();
                                            lv.setSelection(getCount());
                                        }
                                    }
                                });

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
        }

        /**
         * Fills the row's photo and attach containers for each attachment in list order, and
         * rewrites the body text for page, wall and link. It reads item and mesdateContainer, so
         * it must run inside getView after both are set for the row.
         */
        private void getAttachments(final ArrayList<VKAttachment> attachments, final View view, final TextView tvBody1){
            LinearLayout photo_container;
            LinearLayout attach_container;

            if (!attachments.isEmpty()) {
                photo_container = view.findViewById(R.id.photo_container);
                attach_container = view.findViewById(R.id.attach_container);

                // Types not listed match no case and add nothing.
                for (final VKAttachment att : attachments) {
                    switch (att.type) {
                        case "photo":
                            // Photos and videos go into photo_container and hide attach_container,
                            // including one that an earlier attachment of this message made
                            // visible.
                            attach_container.setVisibility(View.GONE);

                            if (photo_container.getVisibility() == View.GONE) {
                                photo_container.setVisibility(View.VISIBLE);
                            }

                            ImageView iv = new ImageView(context);

                            // 180 by 180 pixels, the same size Picasso resizes to, so the cropped
                            // thumbnail fills the view.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                                    (180, 180);
                            iv.setScaleType(ImageView.ScaleType.CENTER);
                            iv.setLayoutParams(params);
                            photo_container.setGravity(Gravity.CENTER);
                            photo_container.addView(iv);
                            Picasso.with(context).load(att.photo.src_big).resize(180, 180).centerCrop().placeholder(new ColorDrawable(Color.LTGRAY)).into(iv);

                            // Opens the full image by passing src_big as the image extra.
                            iv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivity(new Intent(HistoryMessage.this, PhotoViewActivity.class).putExtra("image", att.photo.src_big));
                                }
                            });
                            break;
                        case "sticker":
                            if (attach_container.getVisibility() == View.GONE){
                                attach_container.setVisibility(View.VISIBLE);
                            }
                            ImageView ivq = new ImageView(context);

                            attach_container.addView(ivq);
                            // Drops the bubble background set in getView so the sticker shows
                            // without it.
                            mesdateContainer.setBackgroundColor(Color.TRANSPARENT);
                            // The sticker is scaled to fit inside its own width and height.
                            Picasso.with(context).load(att.sticker.photo_352).resize(att.sticker.width, att.sticker.height).centerInside().placeholder(new ColorDrawable(Color.GRAY)).into(ivq);
                            break;
                        case "message":
                            if (attach_container.getVisibility() == View.GONE){
                                attach_container.setVisibility(View.VISIBLE);
                            }

                            // attach_container is passed only for layout params and the view is
                            // not attached yet; addView below attaches it.
                            View fwd = inflater.inflate(R.layout.forward_messages, attach_container, false);
                            fwd.setPadding(4, 2, 4 ,2);

                            // This ll is the forwarded layout's inner container, not the
                            // activity's header block of the same name.
                            LinearLayout ll = fwd.findViewById(R.id.cont);
                            Drawable ic = getResources().getDrawable(R.drawable.ic_msg_bg);
                            ic.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                            ll.setBackground(ic);

                            final TextView tvName = fwd.findViewById(R.id.tvName);
                            // This tvBody is the forwarded message's text view; the row's own body
                            // view is tvBody1.
                            final TextView tvBody = fwd.findViewById(R.id.tvBody);

                            // Name and body are filled only after the forwarded sender's profile
                            // is fetched. Until then, or when the fetch fails, both keep the
                            // layout's text.
                            Utils.thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ArrayList<Long> uids = new ArrayList<Long>();
                                        uids.add(att.message.uid);
                                        final ArrayList<VKFullUser> p = api.getProfiles(uids, null, "counters, photo_id, verified, sex, bdate, city, country, home_town, has_photo, " +
                                                "photo_50, photo_100, photo_200_orig, photo_200, photo_400_orig, photo_max, photo_max_orig, online, lists, domain, has_mobile, " +
                                                "contacts, site, education, universities, schools, status, last_seen, followers_count, common_count, occupation, nickname, relatives, " +
                                                "relation, personal, connections, exports, wall_comments, activities, interests, music, movies, tv, books, games, about, quotes, " +
                                                "can_post, " +
                                                "can_see_all_posts, can_see_audio, can_write_private_message, can_send_friend_request, is_favorite, is_hidden_from_feed, timezone, " +
                                                "screen_name, maiden_name, crop_photo, is_friend, friend_status, career, military, blacklisted, blacklisted_by_me. ", null, null, null);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // One id is requested, so this normally runs once;
                                                // with more profiles the last one's name stays.
                                                for (VKFullUser user : p) {
                                                    tvName.setText(user.toString());
                                                    tvBody.setText(att.message.body);
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // The forwarded block is added at once, before the fetch ends.
                            attach_container.addView(fwd);
                            break;

                        case "audio":
                            try {
                                if (attach_container.getVisibility() == View.GONE){
                                    attach_container.setVisibility(View.VISIBLE);
                                }

                                // Inflated with no parent and attached by addView below. Any
                                // error, such as a missing audio object, is printed and the rest
                                // of this attachment is skipped.
                                View v = View.inflate(context, R.layout.audio_attach, null);

                                TextView tvTitle = v.findViewById(R.id.tvTitle);
                                ImageView ivPlay = v.findViewById(R.id.ivPlay);
                                ivPlay.setColorFilter(Color.WHITE);
                                // The artist goes into the view with id tvOnline.
                                TextView tvArtist = v.findViewById(R.id.tvOnline);

                                attach_container.addView(v);
                                tvTitle.setTextColor(Color.WHITE);
                                tvArtist.setText(att.audio.artist);
                                tvTitle.setText(att.audio.title);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "doc":
                            try {
                                if (attach_container.getVisibility() == View.GONE){
                                    attach_container.setVisibility(View.VISIBLE);
                                }

                                View v = View.inflate(context, R.layout.doc_attach, null);

                                TextView tvTitle = v.findViewById(R.id.tvTitle);
                                CircleView ivPlay = v.findViewById(R.id.ivPlay);
                                ivPlay.setCircleColor(Color.WHITE);
                                // Both show the extension after a dot, e.g. ext pdf gives .pdf in
                                // the circle and .PDF on the second line.
                                ivPlay.setText("." + att.document.ext);
                                ivPlay.setTextColor(Color.parseColor("#212121"));
                                TextView tvArtist = v.findViewById(R.id.tvOnline);

                                attach_container.addView(v);
                                tvTitle.setTextColor(Color.WHITE);
                                // Appending an empty string turns a null title into the text null
                                // instead of throwing.
                                tvTitle.setText(att.document.title + "");
                                tvArtist.setText("." + att.document.ext.toUpperCase());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case "video":
                            // Shown like a photo thumbnail, but a tap opens getVideoUrl with
                            // ACTION_VIEW.
                            attach_container.setVisibility(View.GONE);

                            if (photo_container.getVisibility() == View.GONE) {
                                photo_container.setVisibility(View.VISIBLE);
                            }

                            ImageView iv1 = new ImageView(context);

                            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams
                                    (180, 180);
                            iv1.setScaleType(ImageView.ScaleType.CENTER);
                            iv1.setLayoutParams(params1);
                            photo_container.setGravity(Gravity.CENTER);
                            photo_container.addView(iv1);
                            Picasso.with(context).load(att.video.image_big).resize(180, 180).centerCrop().placeholder(new ColorDrawable(Color.LTGRAY)).into(iv1);

                            iv1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(att.video.getVideoUrl()))
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                }
                            });
                            break;
                        case "page":
                            // page and wall add a fixed label on a new line, and link appends the
                            // URL right after the body with no separator. Each sets the whole text
                            // from item.message.body, so a later one of these in the same message
                            // replaces an earlier one.
                            tvBody1.setText(item.message.body + '\n' + ("Page"));
                            break;
                        case "wall":
                            tvBody1.setText(item.message.body + '\n' + ("Wall Post"));
                            break;
                        case "link":
                            tvBody1.setText(item.message.body + att.link.url);
                            break;
                        case "gift":
                            if (attach_container.getVisibility() == View.GONE){
                                attach_container.setVisibility(View.VISIBLE);
                            }
                            // Gift thumbnails are resized to fit within 256 by 256 pixels.
                            ImageView giftimg = new ImageView(context);

                            attach_container.addView(giftimg);
                            Picasso.with(context).load(att.gift.thumb_256)
                                    .resize(256, 256).centerInside()
                                    .placeholder(new ColorDrawable(Color.GRAY))
                                    .into(giftimg);
                            break;
                    }
                }
            }
        }

        /**
         * Obtained and opened in the constructor.
         */
        DBHelper help;

        /**
         * Marks the row with message's mid as read when user_id equals uid. It scans positions 0
         * to getCount() - 1 of messages, so messages must hold at least as many rows as items, and
         * each match sets read_state and posts its own notifyDataSetChanged to the UI thread.
         */
        private void readmsg(final VKMessage message, final ArrayList<HistoryItems> messages, final VKUser user){
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (uid == user.user_id) {
                        Log.e("teest", "start");
                        for (int i = 0; i < getCount(); i++) {
                            VKMessage m = messages.get(i).message;
                            Log.e("teest", "" + m.mid);
                            if (m.mid == message.mid) {
                                m.read_state = true;
                                Utils.runOnUi(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("teest", "adapter notify");
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            });
            th.start();
        }
    }

    @Override
    protected void onDestroy() {
        adapter.helper.stop();
        super.onDestroy();
    }
}
