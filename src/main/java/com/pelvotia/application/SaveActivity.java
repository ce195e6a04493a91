/*
 * Fills the screen with one image view that shows the file named by the starting Intent's data
 * path, decoded no larger than needed for the screen width.
 */
package com.pelvotia.application;

import android.os.Bundle;
import android.widget.ImageView;

import com.pelvotia.application.c.BitmapLoader;
import com.pelvotia.application.d.DisplayUtils;

/**
 * Shows the saved picture whose path is the Intent's data.
 */
public class SaveActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both limits are the screen width, so the decode halves the picture only while both sides
        // stay at least this wide.
        int screenWidth = DisplayUtils.getScreenWidth(this);
        ImageView savedView = new ImageView(this);
        // getData() must be set; loadBitmap returns null on a read or decode failure, which leaves
        // the view empty.
        savedView.setImageBitmap(BitmapLoader.loadBitmap(this, new int[]{screenWidth, screenWidth}, getIntent().getData().getPath()));
        setContentView(savedView);
    }
}
