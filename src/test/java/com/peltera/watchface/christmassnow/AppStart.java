/*
 * Runs the app as a user would meet it, with Robolectric standing in for the phone. It places both
 * widgets, opens the preview activity and lets it run, then drives the live wallpaper engine
 * through a bitmap-backed surface. Each result is saved as a PNG under target/screens for manual
 * inspection; the method makes no assertions.
 */
package com.peltera.watchface.christmassnow;

import static com.peltera.watchface.christmassnow.Faces.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.christmassnow.watchface.LiveWallpaperService;
import com.peltera.watchface.christmassnow.watchface.PreviewActivity;
import com.peltera.watchface.christmassnow.widgets.ClockWidgetLarge;
import com.peltera.watchface.christmassnow.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app here as a user meets it, with Robolectric as the phone: places a large and a
 * small widget, opens the preview screen and shows the live wallpaper for a few frames, and
 * saves what each shows in target/screens. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The directory is created on demand. PNG is lossless, so the quality argument has no effect.
     */
    private static void save(Bitmap bitmap, String name) throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(screens, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + new File(screens, name).getAbsolutePath());
    }

    @Test
    public void start() throws Exception {
        save(widgetImage(place(ClockWidgetLarge.class)), "widget-large.png");
        save(widgetImage(place(ClockWidgetSmall.class)), "widget-small.png");

        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class);
        Bitmap face = shown(openPreview(preview));
        // Advances the paused main looper's clock by 500 ms, running every callback queued in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The preview bitmap is saved after the animation has run, so the saved image reflects the
        // later frames.
        save(face, "preview.png");
        // Drives the activity to onStop, which ends the face's refresh before the activity is
        // destroyed.
        preview.pause().stop().destroy();

        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        // A portrait 480 by 800 surface, so the face is sized to 480 pixels.
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(480, 800);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        // At 20 ms a frame, this runs about 25 frames into the holder's bitmap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        save(holder.bitmap, "wallpaper.png");
        // The frame chain is stopped before the surface is destroyed, as a host would do.
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
    }
}
