/*
 * Drives the preview activity and the live wallpaper engine under Robolectric's paused main
 * looper, then reads the time and frame back from the drawn pixels with the Faces helpers. Time
 * passes only when runFrames advances the looper clock, so each animation or redraw step is run
 * there. Tests change the JVM-wide default zone, and the @After method restores it so later tests
 * see the system zone.
 */
package com.peltera.watchface.christmassnow;

import static com.peltera.watchface.christmassnow.Faces.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import com.peltera.watchface.christmassnow.watchface.LiveWallpaperService;
import com.peltera.watchface.christmassnow.watchface.PreviewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PreviewAndWallpaperTest {

    @After
    public void resetZone() {
        // TimeZone.setDefault(null) resets the default, so the next getDefault works it out again
        // from the system.
        TimeZone.setDefault(null);
    }

    private static void runFrames(long millis) {
        // idleFor moves the looper's clock forward and runs every task posted for a time inside
        // that window, so frames queued with a delay get drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void previewAnimatesTheFaceWhileShown() throws Exception {
        prefs().edit().putBoolean("isAnimated", true).commit();
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class);
        ImageView imageView = openPreview(preview);
        Bitmap face = shown(imageView);
        assertEquals(320, face.getWidth());
        // The shown bitmap may be redrawn in place, so a copy holds this frame for the pixel
        // comparison by sameAs.
        Bitmap frame = face.copy(Bitmap.Config.ARGB_8888, false);
        runFrames(200);
        assertFalse(shown(imageView).sameAs(frame));

        // Once paused and stopped, 200 ms of looper time must leave the image unchanged, meaning
        // no frames run while hidden.
        preview.pause().stop();
        frame = shown(imageView).copy(Bitmap.Config.ARGB_8888, false);
        runFrames(200);
        assertTrue(shown(imageView).sameAs(frame));

        // After restart the frames resume and the image differs from the one frozen at stop.
        preview.restart();
        runFrames(200);
        assertFalse(shown(imageView).sameAs(frame));
    }

    private static void changeTimeZone(TimeZone zone) {
        TimeZone.setDefault(zone);
        // The broadcast is what the running preview reacts to; the default zone is set first so
        // the face reads the new zone when it redraws.
        context().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", zone.getID()));
        runFrames(100);
    }

    @Test
    public void timeZoneChangeMovesOnlyTheTimeThatFollowsTheDevice() throws Exception {
        prefs().edit().putBoolean("isArmyTimeSwitch", true).commit();
        TimeZone.setDefault(zoneWithHour(9));
        ImageView following = openPreview(Robolectric.buildActivity(PreviewActivity.class));
        changeTimeZone(zoneWithHour(17));
        // The preview face fills the 320 px image, so the digits are read from left 0, top 0 at
        // size 320.
        assertShowsTimeNow(zoneWithHour(17), true, () -> readTime(shown(following), 0, 0, 320));

        TimeZone own = zoneWithHour(4);
        // With a zone id stored, the second preview keeps its own zone: the device moves to hour
        // 21, yet it must still show the hour-4 time.
        prefs().edit().putString("digitalTimeZoneSelectedId", own.getID()).commit();
        ImageView ownZone = openPreview(Robolectric.buildActivity(PreviewActivity.class));
        changeTimeZone(zoneWithHour(21));
        assertShowsTimeNow(own, true, () -> readTime(shown(ownZone), 0, 0, 320));
    }

    @Test
    public void wallpaperDrawsTheFramedFaceWherePlaced() {
        prefs().edit().putInt("wallpaperPlacement", 3).commit();
        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        // The holder's bitmap is what the engine draws into, and its posted count is used below to
        // tell whether frames are still being drawn.
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(400, 800);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 400, 800);
        engine.onVisibilityChanged(true);
        runFrames(100);
        // The frame is 1.48 times the face: placement 3 centres it at 0.66 of the height less half
        // the frame, 232px here, and placement 2 at 0.025 of the height plus half the frame.
        assertShowsTimeNow(TimeZone.getDefault(), false, () -> readTime(holder.bitmap, 0, 232 - 200, 400));
        // 248 px below the centre lies past the face's half height of 200 but inside the frame's
        // half of 296, so it lands on the ring.
        assertTrue(near(holder.bitmap.getPixel(200, 232 + 248), frameColor()));

        prefs().edit().putInt("wallpaperPlacement", 2).commit();
        runFrames(100);
        // Placement 2 puts the centre at 0.025 × 800 + 296 = 316, so the face top is 116.
        assertShowsTimeNow(TimeZone.getDefault(), false, () -> readTime(holder.bitmap, 0, 316 - 200, 400));

        // Once the engine is hidden, the posted count must stay the same over 100 ms, so no frame
        // is drawn.
        engine.onVisibilityChanged(false);
        int posted = holder.posted;
        runFrames(100);
        assertEquals(posted, holder.posted);
    }
}
