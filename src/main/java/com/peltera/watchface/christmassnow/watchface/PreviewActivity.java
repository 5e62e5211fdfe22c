/*
 * The launcher activity builds the face into a single ImageView, sized to the display's shorter
 * side. The face's frame refresh is ended on onStop and started again on onRestart. The face is
 * also told of each visibility change.
 */
package com.peltera.watchface.christmassnow.watchface;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The launcher screen: the animated face, drawn frame after frame into one ImageView.
 */
public class PreviewActivity extends Activity {
    private DrawWatchFace drawWatchFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // The face is square, so the shorter display side keeps it fully on screen in either
        // orientation.
        drawWatchFace = new DrawWatchFace(this, imageView, false, Math.min(size.x, size.y));
        drawWatchFace.createWatch();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The face is marked visible before its refresh starts, the reverse of the order used in
        // onStop.
        drawWatchFace.onVisibilityChanged(true);
        drawWatchFace.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The refresh is ended before the face is marked hidden.
        drawWatchFace.endWatchRefresh();
        drawWatchFace.onVisibilityChanged(false);
    }
}
