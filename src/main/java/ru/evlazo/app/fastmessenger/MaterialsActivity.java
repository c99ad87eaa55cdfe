/*
 * Shows the photos attached to one conversation's newest 200 messages as a grid of square
 * thumbnails, and opens a tapped photo full screen in PhotoViewActivity. onCreate restores the
 * account, builds the Api and wires the grid to an adapter of photo addresses. A background thread
 * then fetches the history and keeps only the src_big address of each photo attachment. It hands
 * that list back to the UI thread, which adds it to the adapter in one go. If the fetch fails, the
 * grid stays empty.
 */
package ru.evlazo.app.fastmessenger;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.evlazo.app.fastmessenger.kateapi.Api;
import ru.evlazo.app.fastmessenger.kateapi.model.VKAttachment;
import ru.evlazo.app.fastmessenger.kateapi.model.VKMessage;
import ru.evlazo.app.fastmessenger.util.Account;
import ru.evlazo.app.fastmessenger.util.PhotoViewActivity;
import ru.evlazo.app.fastmessenger.util.Utils;

/**
 * The materials of one dialog or chat: the photos attached to its messages, as a grid. The extras
 * "uid" and "cid" name the conversation as they do for HistoryMessage.
 */
public class MaterialsActivity extends AppCompatActivity {

    GridView grid;
    ArrayAdapter<String> adapter;
    Account account = new Account();
    Api api;
    long uid, cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.materials);
        account.restore(this);
        api = Api.init(account);
        // Both ids are 0 when their extra is absent; getMessagesHistory asks by chat_id when cid
        // is non-zero and by user_id otherwise.
        uid = getIntent().getLongExtra("uid", 0);
        cid = getIntent().getLongExtra("cid", 0);
        grid = findViewById(R.id.grid);
        // Resource id 0 is never inflated, because getView builds its own ImageView and never
        // calls the base version.
        adapter = new ArrayAdapter<String>(this, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid offers one; every cell this adapter makes
                // is an ImageView, so the cast holds.
                ImageView iv = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                // A height of 180 pixels matches the 180 by 180 resize below, so each cell shows a
                // square centre crop.
                iv.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 180));
                Picasso.with(getContext()).load(getItem(position)).resize(180, 180).centerCrop().into(iv);
                return iv;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the address itself, which PhotoViewActivity reads from the "image" extra.
                startActivity(new Intent(MaterialsActivity.this, PhotoViewActivity.class).putExtra("image", adapter.getItem(position)));
            }
        });
        Utils.thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<String> photos = new ArrayList<String>();
                    // Offset 0 and count 200 mean only the newest 200 messages are looked through,
                    // so photos in older messages never appear.
                    for (VKMessage message : api.getMessagesHistory(uid, cid, account.user_id, 0, 200)) {
                        for (VKAttachment att : message.attachments) {
                            // Keeps attachment order within a message and the reply's order across
                            // messages.
                            if (att.type.equals("photo")) photos.add(att.photo.src_big);
                        }
                    }
                    // The adapter is changed only on the UI thread; addAll adds the whole list at
                    // once, so the grid refreshes a single time.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addAll(photos);
                        }
                    });
                } catch (Exception e) {
                    // A network or parse failure is only logged; nothing is shown to the user.
                    e.printStackTrace();
                }
            }
        });
    }
}
