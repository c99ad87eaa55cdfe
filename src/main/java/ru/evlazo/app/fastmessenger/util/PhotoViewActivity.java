/*
 * Loads the address in the "image" extra into the layout's image view through Picasso.
 */
package ru.evlazo.app.fastmessenger.util;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import ru.evlazo.app.fastmessenger.R;

/**
 * Shows the image at the "image" extra, full screen.
 */
public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_view);
        // The load is asynchronous, so the image appears after onCreate has returned.
        Picasso.with(this).load(getIntent().getStringExtra("image")).into((ImageView) findViewById(R.id.image));
    }
}
