package com.peltera.watchface.christmassnow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltera.watchface.christmassnow.watchface.DrawWatchFace;
import com.peltera.watchface.christmassnow.watchface.PreviewActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Reads what a drawn face shows. The placeholder art gives each glyph of the digital time a solid
 * colour of its own, so the time is read back by colour along the row of the digits.
 */
public final class Faces {
    /**
     * Index 10 is the colon, the same index readTime gives the colon art.
     */
    private static final String GLYPHS = "0123456789:";

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return context().getSharedPreferences("ChristmasSnow_Prefs", 0);
    }

    /** A widget's image drawn as the widgets draw it: the face, centred in its frame. */
    public static Bitmap widgetFace(int size) {
        DrawWatchFace drawWatchFace = new DrawWatchFace(context(), null, true, size);
        drawWatchFace.createWatchWidget();
        return drawWatchFace.getWidgetBitmap();
    }

    /** As the widget host does when a widget is placed: the enabled broadcast, then an update. */
    public static int place(Class<? extends AppWidgetProvider> provider) {
        context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(context(), provider)));
        // Runs the enabled broadcast's receiver before the widget exists, as on a device.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(AppWidgetManager.getInstance(context())).createWidget(provider, R.layout.widget);
    }

    /** As the host does when the last widget of a kind is removed. */
    public static void removeLast(Class<? extends AppWidgetProvider> provider) {
        context().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(context(), provider)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Bitmap widgetImage(int widgetId) {
        ImageView view = (ImageView) shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The preview screen's ImageView, once the face has been set up and drawn into it. */
    public static ImageView openPreview(ActivityController<PreviewActivity> preview) throws InterruptedException {
        preview.setup();
        ImageView imageView = (ImageView) ((ViewGroup) preview.get().findViewById(android.R.id.content)).getChildAt(0);
        // Waits at most 200 × 50 ms, about 10 s. If nothing is drawn by then, the empty view is
        // returned and shown() throws.
        for (int wait = 0; wait < 200 && imageView.getDrawable() == null; wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return imageView;
    }

    public static Bitmap shown(ImageView imageView) {
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    /** The time drawn, which is the time now, or a minute on if the minute turned meanwhile. */
    public static void assertShowsTimeNow(TimeZone zone, boolean army, Supplier<String> drawn) {
        String before = timeNow(zone, army);
        String time = drawn.get();
        // The time is read again only after a mismatch, so a minute that turns while the face is
        // drawn still passes.
        if (!time.equals(before)) {
            assertEquals(timeNow(zone, army), time);
        }
    }

    /** The pixel at a point of the face given as fractions of its size, in a widget image. */
    public static int facePixel(Bitmap widget, float x, float y) {
        // The face is 1/1.4 of the widget width, centred. A width of 420 gives a 300px face at
        // 60px. The same offset serves for y, which fits only a square image.
        float size = widget.getWidth() / 1.4f;
        float left = (widget.getWidth() - size) / 2;
        return widget.getPixel((int) (left + x * size), (int) (left + y * size));
    }

    /** The time read from the digits of a face of the given size whose top left is at left, top. */
    public static String readTime(Bitmap bitmap, int left, int top, int size) {
        int[] colors = new int[GLYPHS.length()];
        for (int i = 0; i < colors.length; i++) {
            // Art is named watch_numbers_<digit>_top, with the colon at index 10.
            String name = "watch_numbers_" + (i == 10 ? "colon" : String.valueOf(i)) + "_top";
            int id = context().getResources().getIdentifier(name, "drawable", context().getPackageName());
            colors[i] = artColor(id);
        }
        StringBuilder time = new StringBuilder();
        // This is the row through the digits. For a 320px face it is top + 243.
        int y = top + Math.round(size * 0.7601199f);
        int last = -1;
        int run = 0;
        for (int x = left; x < left + size; x++) {
            int glyph = -1;
            // If two art colours are both near a pixel, the later index wins.
            for (int i = 0; i < colors.length; i++) {
                if (near(bitmap.getPixel(x, y), colors[i])) {
                    glyph = i;
                }
            }
            // Runs also count unmatched pixels (-1), so the gap between glyphs resets the run. Two
            // equal digits with no gap between them read as one.
            run = glyph == last ? run + 1 : 1;
            last = glyph;
            // Three pixels in a row, so that a blend at the edge of two glyphs is not read as one.
            if (glyph >= 0 && run == 3) {
                time.append(GLYPHS.charAt(glyph));
            }
        }
        return time.toString();
    }

    public static String readWidgetTime(Bitmap widget) {
        int size = Math.round(widget.getWidth() / 1.4f);
        int left = (widget.getWidth() - size) / 2;
        return readTime(widget, left, left, size);
    }

    /** The time as the face shows it now in a zone: hours unpadded on the 12-hour clock. */
    public static String timeNow(TimeZone zone, boolean army) {
        Calendar calendar = Calendar.getInstance(zone);
        int hour = calendar.get(army ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        // Calendar.HOUR gives 0 at noon and midnight, shown as 12. Army hours are padded: 9:05 is
        // "09:05", or "9:05" on the 12-hour clock.
        String hours = army ? String.format("%02d", hour) : String.valueOf(hour == 0 ? 12 : hour);
        return hours + String.format(":%02d", calendar.get(Calendar.MINUTE));
    }

    /** A zone of whole hours in which the hour is now the given one. */
    public static TimeZone zoneWithHour(int hour) {
        // For hour 4 at 20:00 UTC, floorMod(-16, 24) is 8, giving GMT+08:00. Offsets 13 to 23
        // become -11 to -1, so the ID stays within ±12.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset));
    }

    public static boolean near(int color, int expected) {
        // Each channel must be within 11 of the expected colour. Alpha must be above 240, so
        // translucent edge pixels never match.
        return Math.abs(Color.red(color) - Color.red(expected)) < 12 && Math.abs(Color.green(color) - Color.green(expected)) < 12
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 12 && Color.alpha(color) > 240;
    }

    /** The colour at the middle of a piece of art. */
    public static int artColor(int resId) {
        Bitmap art = BitmapFactory.decodeResource(context().getResources(), resId);
        return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
    }

    /** The colour of the default widget frame, a ring. */
    public static int frameColor() {
        return BitmapFactory.decodeResource(context().getResources(), R.drawable.widget_huawei).getPixel(74, 11);
    }

    public static int color(int resId) {
        return context().getResources().getColor(resId, null);
    }

    /** Whether a colour shows anywhere in a square of the widget face around a point. */
    public static boolean shows(Bitmap widget, float x, float y, float half, int color) {
        // Samples every 0.005 of the face size rather than every pixel. For a half of 0.01 that is
        // about 5 by 5 points.
        for (float dy = -half; dy <= half; dy += 0.005f) {
            for (float dx = -half; dx <= half; dx += 0.005f) {
                if (near(facePixel(widget, x + dx, y + dy), color)) {
                    return true;
                }
            }
        }
        return false;
    }
}
