/*
 * Robolectric tests that set preferences, draw the face into widget bitmaps and sample pixels at
 * positions given as fractions of the face. They cover the digital time, date strings, the
 * complications and their switches, third-party date records, screen modes and the snowflake
 * count. Helpers from Faces supply the preferences, drawing and pixel checks. After each test the
 * default time zone and locale are reset, because several tests change them.
 */
package com.peltera.watchface.christmassnow;

import static com.peltera.watchface.christmassnow.Faces.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.peltera.watchface.christmassnow.data.SnowFlake;
import com.peltera.watchface.christmassnow.utils.DateFormatter;
import com.peltera.watchface.christmassnow.utils.PelteraData;
import com.peltera.watchface.christmassnow.watchface.DrawWatchFace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FaceTest {
    // Complication centres as fractions of the face (DrawWatchFace.scaleAllImages).
    private static final float[] DATE = {0.1349f, 0.4738f};
    /**
     * Each pair is an x, y centre, with 0 to 1 spanning the face.
     */
    private static final float[] WATCH = {0.2774f, 0.2106f};
    private static final float[] PHONE = {0.5870f, 0.1439f};
    private static final float[] WEATHER = {0.4843f, 0.3936f};
    private static final float[] STEP = {0.8351f, 0.3508f};

    @After
    public void resetDefaults() {
        // A null default makes the next lookup use the system time zone again.
        TimeZone.setDefault(null);
        Locale.setDefault(Locale.US);
    }

    private void assertTimeDrawn(int hour, boolean army) {
        // A zone chosen so that the current local hour equals the one asked for. This lets each
        // call test a specific hour without changing the clock.
        TimeZone zone = zoneWithHour(hour);
        prefs().edit().putBoolean("isArmyTimeSwitch", army).putString("digitalTimeZoneSelectedId", zone.getID()).commit();
        assertShowsTimeNow(zone, army, () -> readWidgetTime(widgetFace(200)));
    }

    @Test
    public void digitalTimeIn12And24Hours() {
        // Hours 0 and 15 in 12-hour mode cover the midnight and afternoon cases; hours 7 and 23
        // cover 24-hour mode.
        assertTimeDrawn(0, false);
        assertTimeDrawn(15, false);
        assertTimeDrawn(7, true);
        assertTimeDrawn(23, true);
    }

    @Test
    public void dateLines() {
        // The UK locale fixes the day and month names the expected strings are built from.
        Locale.setDefault(Locale.UK);
        Calendar now = Calendar.getInstance();
        String day = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.UK);
        String month = now.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.UK);
        int date = now.get(Calendar.DAY_OF_MONTH);
        // Any date format other than 0 puts the day first, so format 1 gives "d MMM". Format 0
        // then gives "MMM d".
        assertArrayEquals(new String[]{day, date + " " + month}, new DateFormatter(2, 1, true).getDateStringArray());
        assertArrayEquals(new String[]{day, month + " " + date}, new DateFormatter(2, 0, true).getDateStringArray());
        // One line joins day and date into the first string and leaves the second null. Format 7
        // also puts the day first.
        assertArrayEquals(new String[]{day + " " + date + " " + month, null}, new DateFormatter(1, 7, true).getDateStringArray());
        // The non-abbreviated form uses the full day and month names.
        assertArrayEquals(new String[]{now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.UK),
                date + " " + now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.UK)}, new DateFormatter(2, 1, false).getDateStringArray());
    }

    /** The disc beside the text, and the icon above the centre, of a complication. */
    private static boolean showsComplication(Bitmap face, float[] at, int discColor, int iconResId) {
        // Three samples: the disc 0.07 left of the centre, the icon 0.045 above it, and white text
        // 0.035 below it.
        return shows(face, at[0] - 0.07f, at[1], 0.01f, discColor)
                && shows(face, at[0], at[1] - 0.045f, 0.01f, artColor(iconResId))
                && shows(face, at[0], at[1] + 0.035f, 0.02f, Color.WHITE);
    }

    @Test
    public void batteryWeatherAndStepComplicationsFollowTheirSwitches() {
        // With default preferences the watch and step discs must be absent.
        Bitmap off = widgetFace(300);
        assertFalse(shows(off, WATCH[0] - 0.07f, WATCH[1], 0.01f, color(R.color.glow1)));
        assertFalse(shows(off, STEP[0] - 0.07f, STEP[1], 0.01f, color(R.color.text2)));

        prefs().edit().putBoolean("isWatchSwitch", true).putBoolean("isPhoneSwitch", true).putBoolean("isWeatherSwitch", true)
                .putBoolean("isStepSwitch", true).putString("watchBattery", "57%").putInt("stepsTotal", 1234).commit();
        Bitmap on = widgetFace(300);
        assertTrue(showsComplication(on, WATCH, color(R.color.glow1), R.drawable.watch_ic_watch));
        assertTrue(showsComplication(on, PHONE, color(R.color.glow2), R.drawable.watch_ic_phone));
        // The weather icon expected here is the one drawn when no condition has been stored.
        assertTrue(showsComplication(on, WEATHER, color(R.color.text1), R.drawable.weather_3200));
        assertTrue(showsComplication(on, STEP, color(R.color.text2), R.drawable.watch_ic_step_counter));
    }

    @Test
    public void weatherComplicationShowsStoredReadingInChosenUnits() {
        prefs().edit().putBoolean("isWeatherSwitch", true).commit();
        widgetFace(300);
        // With no reading stored, the face shows -18°, which is 0°F in the default Celsius.
        assertEquals("-18\u00b0", prefs().getString("temp", null));

        PelteraData data = new PelteraData(context(), "data", "DATA_KEY_PLACEHOLDER");
        data.putInt("currentTemp", 50);
        data.putInt("weatherCondition", 803);
        Bitmap face = widgetFace(300);
        // 50°F rounds to 10°C. Condition 803 is expected to map to the weather_44 icon.
        assertEquals("10\u00b0", prefs().getString("temp", null));
        assertTrue(shows(face, WEATHER[0], WEATHER[1] - 0.045f, 0.01f, artColor(R.drawable.weather_44)));

        // With Celsius switched off, the same stored reading is shown unconverted.
        prefs().edit().putBoolean("isCelciusRadio", false).commit();
        widgetFace(300);
        assertEquals("50\u00b0", prefs().getString("temp", null));
    }

    private Bitmap thirdPartyDate(String record) {
        // Records are underscore-separated fields, stored along with the switch that turns on the
        // third-party date complication.
        prefs().edit().putBoolean("isThirdPartyCompDate", true).putString("COMPLICATION_DATE_DATA", record).commit();
        return widgetFace(300);
    }

    @Test
    public void thirdPartyComplicationRecords() throws Exception {
        File icons = new File(android.os.Environment.getDataDirectory(), "data/" + context().getPackageName() + "/icons");
        assertTrue(icons.isDirectory() || icons.mkdirs());
        // The icon file is read from the app's icons directory under this fixed name. It is filled
        // with one colour so its pixels can be spotted.
        File iconFile = new File(icons, "ChristmasSnow_COMPLICATION_DATE_icon.png");
        Bitmap icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(0x33, 0x99, 0x66));
        try (FileOutputStream out = new FileOutputStream(iconFile)) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try {
            int iconColor = Color.rgb(0x33, 0x99, 0x66);
            // An icon fills the height of the complication, a small image its width.
            Bitmap typeIcon = thirdPartyDate("true_TYPE-ICON__-1_-1_-1_false");
            assertTrue(shows(typeIcon, DATE[0], DATE[1], 0.01f, iconColor));
            // An icon only fills the complication's height, so 0.09 to the right of the centre
            // lies outside it.
            assertFalse(shows(typeIcon, DATE[0] + 0.09f, DATE[1], 0.003f, iconColor));
            Bitmap smallImage = thirdPartyDate("true_TYPE-SMALL-IMAGE_1_-1_-1_-1_false");
            // A small image spans the width, so the same point shows the icon colour.
            assertTrue(shows(smallImage, DATE[0] + 0.09f, DATE[1], 0.003f, iconColor));
        } finally {
            // The icon is deleted even if an assertion fails, so later records do not pick it up.
            iconFile.delete();
        }
        assertTrue(shows(thirdPartyDate("false_Merry Christmas everyone_x_-1_-1_-1_true"), DATE[0], DATE[1], 0.03f, Color.WHITE));
        // An extra underscore inside the text still leaves seven fields, so the record is drawn.
        assertTrue(shows(thirdPartyDate("false_Hello_World_-1_-1_-1_false"), DATE[0], DATE[1], 0.03f, Color.WHITE));
        // A ranged value of 25 out of 0 to 100, or of 75 out of 50 to 150: the arc from -80° covers 85° of its 340°.
        float radius = 0.20614693f * 0.8f * 0.45f;
        // Both records give a quarter of their range: (25-0)/100 and (75-50)/100. A quarter of
        // 340° is 85°, so the arc runs from -80° to 5°.
        for (String record : new String[] {"false_5_x_25_0_100_false", "false_5_x_75_50_150_false"}) {
            Bitmap ranged = thirdPartyDate(record);
            // This point is 40° above the right-hand horizontal, inside the arc, so it shows the
            // progress colour.
            assertTrue(shows(ranged, DATE[0] + radius * 0.766f, DATE[1] - radius * 0.643f, 0.006f, color(R.color.seconds)));
            assertFalse(shows(ranged, DATE[0], DATE[1] + radius, 0.006f, color(R.color.seconds)));
            // The bottom of the ring lies outside the arc, so it shows only the grey track.
            assertTrue(shows(ranged, DATE[0], DATE[1] + radius, 0.006f, color(R.color.mediumgrey)));
        }
        // A record of fewer than seven fields draws nothing, not even the disc.
        assertFalse(shows(thirdPartyDate("false_Hello"), DATE[0] - 0.07f, DATE[1], 0.01f, color(R.color.glow)));
    }

    @Test
    public void screenModes() {
        int navy = artColor(R.drawable.watch_bg_background);
        Bitmap color = widgetFace(300);
        // The centre-bottom sample is compared with the background image's own colour.
        assertTrue(near(facePixel(color, 0.5f, 0.58f), navy));
        assertTrue(shows(color, DATE[0] - 0.07f, DATE[1], 0.01f, color(R.color.glow)));

        prefs().edit().putBoolean("inAmbientMode", true).putInt("screenMode", 0).commit();
        Bitmap[] ambient = new Bitmap[1];
        assertShowsTimeNow(TimeZone.getDefault(), false, () -> readWidgetTime(ambient[0] = widgetFace(300)));
        // Ambient mode 0 still draws the time but blackens the background and the area below the
        // date.
        assertTrue(near(facePixel(ambient[0], 0.5f, 0.58f), Color.BLACK));
        assertTrue(near(facePixel(ambient[0], DATE[0], DATE[1] + 0.065f), Color.BLACK));

        prefs().edit().putBoolean("inAmbientMode", false).putBoolean("isAlwaysAmbient", true).putInt("screenMode", 2).commit();
        Bitmap grayscale = widgetFace(300);
        int background = facePixel(grayscale, 0.5f, 0.58f);
        // Equal red, green and blue channels show that mode 2 renders in grayscale.
        assertTrue(Color.red(background) == Color.green(background) && Color.green(background) == Color.blue(background));
        assertTrue(shows(grayscale, DATE[0] - 0.07f, DATE[1], 0.01f, color(R.color.lightgrey)));

        prefs().edit().putInt("screenMode", 3).commit();
        Bitmap glow = widgetFace(300);
        // The background keeps its colour, dimmed by the light grey glow.
        background = facePixel(glow, 0.5f, 0.58f);
        // Mode 3 keeps the blue tint but is darker than the full-colour background.
        assertTrue(Color.blue(background) > Color.red(background) + 20 && Color.blue(background) < Color.blue(navy));
        assertTrue(shows(glow, DATE[0] - 0.07f, DATE[1], 0.01f, color(R.color.lightgrey)));
    }

    @Test
    public void snowflakeCountStaysNearTheChosenQuantity() throws Exception {
        prefs().edit().putBoolean("isAnimated", true).putInt("animationSnowQty", 60).putInt("animationSpeed", 3).commit();
        DrawWatchFace drawWatchFace = new DrawWatchFace(context(), null, false, 300);
        drawWatchFace.resetEverything();
        // The flake list is private, so it is read by reflection. The cast is unchecked.
        Field field = DrawWatchFace.class.getDeclaredField("snowFlakeArrayList");
        field.setAccessible(true);
        List<SnowFlake> flakes = (List<SnowFlake>) field.get(drawWatchFace);
        // Over 1500 frames the count must stay between half and two and a half times the chosen
        // 60.
        for (int frame = 0; frame < 1500; frame++) {
            drawWatchFace.onDraw();
            assertTrue(flakes.size() + " flakes", flakes.size() >= 30 && flakes.size() <= 150);
        }
    }
}
