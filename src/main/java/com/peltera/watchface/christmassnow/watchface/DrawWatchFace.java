/*
 * Renders a snow-themed round watch face into one square offscreen bitmap and delivers it to an
 * ImageView, a widget bitmap or a live-wallpaper canvas. Setup must run in a fixed order:
 * setupEverything opens preferences and builds the paints, scaleAllImages lays out the
 * complication slots and loads and scales all artwork and snowflakes, and setPaintTextSizes sizes
 * text from the resulting screen width. createWatch runs that setup as a background task and then
 * starts a main-thread Handler loop, while createWatchWidget runs it synchronously and draws once.
 * Colours flow from preferences through setThemeColors and setupOptions into the many Paint
 * fields, and setAmbientScreenColors swaps in outline, grey or glow palettes according to the
 * screen mode. Each onDraw picks the outline or full path, paints the background layers, the
 * complications and the layered digit glyphs of the digital time, moves the flakes, and finally
 * crops the square to the mask shape.
 */
package com.peltera.watchface.christmassnow.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.christmassnow.R;
import com.peltera.watchface.christmassnow.data.SnowFlake;
import com.peltera.watchface.christmassnow.utils.DateFormatter;
import com.peltera.watchface.christmassnow.utils.PelteraData;
import com.peltera.watchface.christmassnow.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Implements the Play services connection callbacks only so an instance can act as a
 * GoogleApiClient listener; here they just log, and onConnected also clears stepsRequested. The
 * rendering state lives in the fields below and is shared by the setup, option and draw methods,
 * which change it in place.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private final String TAG = "DrawWatchFace";

	private Context context;
	private PelteraData pelteraData;
	private PutDataRequest requestToSend;
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor prefEditor;
	/**
	 * Wraps palletBitmap. Every draw method paints into this one screenSize-square bitmap, which
	 * is then shown as is, copied into the widget bitmap, or drawn onto a wallpaper canvas.
	 */
	private Canvas canvas;
	
	/**
	 * Digit glyph layers keyed 0 to 9 for the digits and 10 for the colon, filled in
	 * scaleAllImages. The interactive clock stacks the back, color1, color2 and top layers of each
	 * glyph with different paints, while outline mode draws only the ambient layer.
	 */
	private SparseArray<Bitmap> numbersAmbientArray;
	private SparseArray<Bitmap> numbersBackArray;
	private SparseArray<Bitmap> numbersColor1Array;
	private SparseArray<Bitmap> numbersColor2Array;
	private SparseArray<Bitmap> numbersTopArray;
	
	/**
	 * Rebuilt on every widget onDraw: palletBitmap centred on a square canvas 1.4 times screenSize
	 * wide, with the emptyWatch frame drawn over it.
	 */
	private Bitmap widgetBitmap;
	private Bitmap palletBitmap;
	/**
	 * Frame artwork chosen by setupWidgetImage from the widgetImage preference; both the widget
	 * path of onDraw and setLiveWallpaper draw it, so it must be loaded before either runs.
	 */
	private Bitmap emptyWatch;
	private Bitmap backgroundBitmap;
	private Bitmap backgroundAmbientBitmap;
	private Bitmap backgroundTopBitmap;
	private Bitmap backgroundSnowBitmap;
	private Bitmap backgroundGlassBitmap;

	private Bitmap snowFlakeBitmap;
	
	private Bitmap compBgBitmap;
	private Bitmap compChainBitmap;
	private Bitmap watchIconBitmap;
	private Bitmap phoneIconBitmap;
	private Bitmap weatherIconBitmap;
	private Bitmap stepCounterBitmap;
	/**
	 * Loaded from the same mask drawable whose width sets scale; drawn last in each frame with
	 * canvasMaskPaint so everything outside its opaque area is cut away.
	 */
	private Bitmap canvasMaskBitmap;
	
	/**
	 * Live flakes for the animated mode. Its size follows the animationSnowQty preference through
	 * scaleAllImages and updateSnowFlakesQty, and backgroundNonAmbient removes faded flakes and
	 * adds replacements each frame.
	 */
	private ArrayList<SnowFlake> snowFlakeArrayList;
	
	private Typeface NORMAL_TYPEFACE;

	private Date date;
	private DateFormat dateFormat;

	private SimpleDateFormat dayOfWeekFormat;

	/**
	 * Item codes for setupOptions, which switches on them to decide which paints receive a colour.
	 * A code with no branch there, such as BACKGROUND_COLOR, changes nothing.
	 */
	public static final int BACKGROUND_COLOR = 0;
	public static final int BACKGROUND1_COLOR = 1;
	public static final int BACKGROUND2_COLOR = 2;
	public static final int HIGHLIGHT_COLOR = 3;
	public static final int HIGHLIGHT1_COLOR = 4;
	public static final int HIGHLIGHT2_COLOR = 5;
	public static final int GLOW_COLOR = 6;
	public static final int GLOW1_COLOR = 7;
	public static final int GLOW2_COLOR = 8;
	public static final int AMBIENT_COLOR = 9;
	public static final int NUMBER_COLOR = 10;
	public static final int TEXT_COLOR = 11;
	public static final int TEXT1_COLOR = 12;
	public static final int TEXT2_COLOR = 13;
	public static final int WALLPAPER_TINT_COLOR = 14;
	public static final int SECONDS_COLOR = 15;
	public static final int MINUTES_COLOR = 16;
	public static final int HOURS_COLOR = 17;
	public static final int GRAYSCALE_GLOW_COLOR = 18;
	public static final int LED1_COLOR = 21;
	public static final int LED2_COLOR = 22;
	public static final int LED3_COLOR = 23;
	public static final int LED4_COLOR = 24;
	public static final int LED5_COLOR = 25;
	public static final int LED6_COLOR = 26;

	static final String DIGITAL_COLON_STRING = ":";
	static final int DIGITAL_MUTE_ALPHA = 255;
	static final int DIGITAL_NORMAL_ALPHA = 255;

	/**
	 * Complication slot ids, used directly as keys into the comp* position, size and paint
	 * SparseArrays. Only the six ids listed in COMPLICATION_IDS get entries, so the THIRD ids have
	 * no geometry or paints of their own.
	 */
	public static final int COMPLICATION_DIGITAL = 0;
	public static final int COMPLICATION_DATE = 1;
	public static final int COMPLICATION_WATCH = 2;
	public static final int COMPLICATION_PHONE = 3;
	public static final int COMPLICATION_WEATHER = 4;
	public static final int COMPLICATION_STEP = 5;
	public static final int COMPLICATION_WATCH_THIRD = 6;
	public static final int COMPLICATION_PHONE_THIRD = 7;
	public static final int COMPLICATION_DIGITAL_THIRD = 8;
	public static final int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL, COMPLICATION_DATE, COMPLICATION_WATCH, COMPLICATION_PHONE, COMPLICATION_WEATHER, COMPLICATION_STEP};

	public static final int SNOW_DIRECTION_LEFT = 0;
	public static final int SNOW_DIRECTION_RIGHT = 1;

	/**
	 * Theme colours cached by setThemeColors and by the BACKGROUND and LED branches of
	 * setupOptions. The LED colours are never read from preferences here, so they stay 0, fully
	 * transparent black, until setupOptions assigns them.
	 */
	private int background1Color;
	private int background2Color;
	private int highlightColor;
	private int highlight1Color;
	private int highlight2Color;
	private int glowColor;
	private int glow1Color;
	private int glow2Color;
	private int secondsColor;
	private int minutesColor;
	private int hoursColor;
	private int textColor;
	private int text1Color;
	private int text2Color;
	private int numbersColor;
	private int ambientColor;
	private int wallpaperTintColor;
	private int led1Color;
	private int led2Color;
	private int led3Color;
	private int led4Color;
	private int led5Color;
	private int led6Color;

	/**
	 * Paints whose names end in ColorFilter carry a MULTIPLY colour filter set by setupOptions;
	 * each tints the one shared complication background bitmap for its own slot.
	 */
	private Paint dateColorFilter;
	private Paint backgroundColorTintPaint;
	private Paint background2ColorTintPaint;
	private Paint ambientColorTintPaint;
	private Paint ambientCircleCenterPaint;
	private Paint dateBitmapPaint;
	private Paint backgroundBitmapPaint;
	private Paint digitalBitmapPaint;
	private Paint watchColorFilter;
	private Paint phoneColorFilter;
	private Paint weatherColorFilter;
	private Paint stepColorFilter;
	private Paint colorSecondsTintBitmapPaint;
	private Paint secondsOutterTintBitmapPaint;
	private Paint colorHighlightTintBitmapPaint;
	private Paint colorHighlight1TintBitmapPaint;
	private Paint colorHighlight1GlowBitmapPaint;
	private Paint colorHighlight2TintBitmapPaint;
	private Paint colorHighlightGlowBitmapPaint;
	private Paint watchBitmapPaint;
	private Paint phoneBitmapPaint;
	private Paint weatherBitmapPaint;
	private Paint stepBitmapPaint;
	private Paint batteryPercentPaint;
	private Paint snowPaint;
	private Paint mHandCenterPaintBitmap;
	private Paint clockHandBitmapPaint;
	private Paint clockHandTintBitmapPaint;
	private Paint backgroundPaint;
	private Paint colorLed1TintBitmapPaint;
	private Paint colorLed2TintBitmapPaint;
	private Paint colorLed3TintBitmapPaint;
	private Paint colorLed4TintBitmapPaint;
	private Paint colorLed5TintBitmapPaint;
	private Paint colorLed6TintBitmapPaint;

	private Paint canvasMaskPaint;


	private Paint digitalHourPaint;
	private Paint digitalMinutePaint;
	private Paint digitalSecondsPaint;
	private Paint digitalHourGlowPaint;
	private Paint digitalMinuteGlowPaint;

	private Paint shortcutPaint;
	private Paint shortcutBWPaint;
	private Paint digitalAmPmPaint;

	private Paint watchBatteryTextPaint;
	private Paint stepTextPaint;
	private Paint phoneBatteryTextPaint;
	private Paint weatherTextPaint;

	/**
	 * compRangedValue1Paint draws the full 340-degree track of a ranged complication and
	 * compRangedValue2Paint the value arc over it; SECONDS_COLOR recolours only the second.
	 */
	private Paint compRangedValue1Paint;
	private Paint compRangedValue2Paint;
	/**
	 * Per-slot paints keyed by complication id. setupEverything puts one Paint instance into the
	 * range, short and long maps for each slot, so a size or colour change made through any of the
	 * three maps shows in the other two. compIconPaintArray is filled only by the TEXT_COLOR
	 * branch of setupOptions.
	 */
	private SparseArray<Paint> compLongTextPaintArray;
	private SparseArray<Paint> compRangePaintArray;
	private SparseArray<Paint> compShortTextPaintArray;
	private SparseArray<Paint> compIconPaintArray;

	private Paint tickPaint;

	private Paint datePaint;
	private Paint date2Paint;

	private boolean stepsRequested;

	/**
	 * Values of the screenMode preference. OUTLINE_MODE picks the ambient drawing path,
	 * GRAYSCALE_MODE and GLOW_MODE pick fixed palettes, and FULL_COLOR_MODE or any other value
	 * falls back to the user theme.
	 */
	private final int OUTLINE_MODE = 0;
	private final int FULL_COLOR_MODE = 1;
	private final int GRAYSCALE_MODE = 2;
	private final int GLOW_MODE = 3;

	private int messageIncrement = 0;
	private int tempInFahrenheit;
	private int tempInCelcius;
	private int minGlow = 1;
	/**
	 * Bounds for getNewGlow: random.nextInt(maxGlow - minGlow) + minGlow yields 1 to 14 with these
	 * values.
	 */
	private int maxGlow = 15;
	private int defaultGlow = 10;
	private int minAlpha = 125;
	private int maxAlpha = 255;
	private int backgroundRotateDegree;
	private float mCenterX;
	private float mCenterY;
	/**
	 * screenWidth and screenHeight stay 0 until scaleAllImages copies screenSize into them, so
	 * anything sized from them, such as text sizes and the background gradient radius, must be set
	 * after that call.
	 */
	private int screenWidth;
	private int screenSize;
	private int screenHeight;
	private int screenMode;
	private int weatherCondition;
	/**
	 * Ratio of screenWidth to the mask drawable's decoded width, set by setImageScale; scaleImage
	 * multiplies every layer by it so all artwork keeps its relative size.
	 */
	private float scale;
	/**
	 * Temperature label drawn by the weather complication; setWeather replaces the setup
	 * placeholder through setTemp.
	 */
	private String currentTemp = "-\u00b0";
	private boolean digital_mLowBitAmbient;
	private boolean digitalMute;

	private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;
	private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000; // 1 seconds

	/**
	 * Slot geometry keyed by complication id, stored as fractions of the screen in scaleAllImages.
	 * A lookup by an id outside COMPLICATION_IDS returns null and fails when unboxed to float.
	 */
	private SparseArray<Float> compXCenterArray;
	private SparseArray<Float> compYCenterArray;
	private SparseArray<Float> compWidthArray;
	private SparseArray<Float> compHeightArray;
	private SparseArray<Integer> compIdArray;

	private String digital_mAmString;
	private String digital_mPmString;

	/**
	 * Two calendars let the analog and digital readouts follow different time zones; setTimeZones
	 * and digitalTimeReceiver keep each on its selected zone or on the device default.
	 */
	private Calendar analogCalendar;
	private Calendar digitalCalendar;

	private final String SHARED_PREF_NAME = "ChristmasSnow_Prefs";
	private boolean isRound;
	private int stepsTotal = 0;
	private boolean isAbrev = true;
	/**
	 * Passed to DateFormatter in setDateStrings together with the dateFormat preference.
	 */
	private int dateLines = 2;
	/**
	 * Set by onVisibilityChanged; until then onDraw skips drawBackground even when drawClock is
	 * true.
	 */
	private boolean isWatchfaceReady = false;
	/**
	 * False while scaleAllImages or setWeather is replacing bitmaps; onDraw then paints only a
	 * plain circle instead of reading half-built state.
	 */
	private boolean drawClock;
	private String dateString1;
	private String dateString2;
	/**
	 * Last date strings fitted to the date slot. Comparing against them lets the date complication
	 * reset and shrink its text only when the text changes, not every frame; resetEverything
	 * clears them to force a refit.
	 */
	private String tempDate1 = "";
	private String tempDate2 = "";
	private String steps;
	private String tempStep = "";

	protected Time time;

	private boolean isWidget;
	private boolean isLiveWallpaper = false;
	/**
	 * Chosen by drawBackground at the start of each frame and read by the complication methods
	 * later in the same frame, so those methods must run after it within onDraw.
	 */
	private boolean drawAmbient;
	/**
	 * Guards registerReceiver and unregisterReceiver so the receiver is registered at most once
	 * and never unregistered twice, which Context.unregisterReceiver would reject with an
	 * exception.
	 */
	private boolean registeredTimeZoneReceiver = false;

	private Random random = new Random();

	/**
	 * Listens for ACTION_TIMEZONE_CHANGED once registerReceiver has run. Calendars whose
	 * preference holds the "default" marker move to the new device zone; calendars pinned to a
	 * chosen zone keep it.
	 */
	final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
				digitalCalendar.setTimeZone(TimeZone.getDefault());
			}
			if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
				analogCalendar.setTimeZone(TimeZone.getDefault());
			}

			// The broadcast's time-zone extra resets the Time object to that zone before it is set
			// to the current instant.
			if (intent.getStringExtra("time-zone") != null) {
				time.clear(intent.getStringExtra("time-zone"));
			}
			time.setToNow();
			// Rebuilds the date formats and binds them to digitalCalendar again so formatted text
			// picks up the zone change.
			initFormats();
		}
	};
	/**
	 * Created only for non-widget instances in SetupTask.onPostExecute; while it is null, start,
	 * updateSeconds and endWatchRefresh do nothing.
	 */
	private Handler mHandler;
	private ImageView imageView;
	private Runnable refreshWatchRunnable;
	private RemoteViews remoteViews;
	private AppWidgetManager appWidgetManager;
	private ComponentName thisWidget;

	/**
	 * Only stores its arguments; preferences, paints and bitmaps do not exist until createWatch or
	 * createWatchWidget runs the setup. screenSize sets the side of the square render bitmap and
	 * the factor for every stroke, dash, blur and glow width.
	 */
	public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
		this.context = context;
		this.imageView = imageView;
		this.isWidget = isWidget;
		this.screenSize = screenSize;
	}

	/**
	 * Synchronous setup and a single frame on the caller's thread, used for widget rendering. The
	 * order matters: setupEverything creates preferences and paints, scaleAllImages sets
	 * screenWidth and loads bitmaps, and setPaintTextSizes needs that screenWidth.
	 */
	public synchronized void createWatchWidget() {
		setupEverything();
		scaleAllImages();
		setPaintTextSizes();

		onVisibilityChanged(true);

		// The refresh service is asked to start when the stored phone battery still reads "100%",
		// which is also the value returned when nothing has been stored yet.
		if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
			Utils.refreshServiceAction(context, "Start");
		}
		// Signals through preferences that setup has finished; setupEverything sets the same flag
		// to false when it starts.
		prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

		onDraw();
	}

	/**
	 * Runs the same setup off the main thread; drawing and the frame loop start only in
	 * onPostExecute, after the assets exist.
	 */
	public synchronized void createWatch() {
		new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Schedules the next frame: 80 ms when the screen is exactly 300 px wide and 20 ms otherwise,
	 * about 12 or 50 frames a second before drawing time is added.
	 */
	public void start() {
		if (mHandler != null) {
			if (screenWidth == 300) {
				mHandler.postDelayed(refreshWatchRunnable, 80);
			} else {
				mHandler.postDelayed(refreshWatchRunnable, 20);
			}

		}
	}

	/**
	 * Loads the font and decodes and scales every bitmap in the background because that work is
	 * heavy; both OutOfMemoryError and other exceptions are caught and reported as a false result.
	 */
	private class SetupTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				setupEverything();
				scaleAllImages();
				setPaintTextSizes();
				return true;
			} catch (OutOfMemoryError e) {
				Log.d(TAG, "OutOfMemoryError");
				e.printStackTrace();
			} catch (Exception e) {
				Log.d(TAG, "Exception");
				e.printStackTrace();
			}
			return false;
		}

		protected void onPostExecute(Boolean result) {
			// A setup that failed partway leaves the assets null or unscaled, so nothing is drawn.
			if (!result) {
				return;
			}
			// For non-widget instances this registers the time-zone receiver, and in every case it
			// marks the face ready before the first frame, since onDraw skips the background until
			// isWatchfaceReady is true.
			onVisibilityChanged(true);
			prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

			// The Handler is built here on the main thread, so every frame, and every change
			// onDraw makes to the shared paints, bitmaps and flakes, runs there. The runnable
			// draws and then reposts itself through start.
			if (!isWidget) {
				mHandler = new Handler();
				refreshWatchRunnable = new Runnable() {
					@Override
					public void run() {
						onDraw();
						start();
					}
				};
			}
			// Applies the chosen zones after setup because the calendars are created with the
			// device default.
			setTimeZones();

			onDraw();
			// Runs one more frame at once and starts the self-rescheduling loop, which
			// endWatchRefresh stops.
			refreshWatchRunnable.run();
		}
	}

	/**
	 * Builds preferences, the typeface, the render bitmap and every Paint. Strokes, dashes and
	 * glows are sized here from screenSize, but text sizes wait for setPaintTextSizes because they
	 * depend on screenWidth, which is still 0 at this point.
	 */
	private void setupEverything() {
		Resources resources = context.getResources();

		// Preferences must be opened first; setThemeColors and later every draw method read their
		// options from them.
		sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
		prefEditor = sharedPrefs.edit();

		// Store read later for weatherCondition and the current temperature.
		pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

		prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

		time = new Time();

		// Typeface.createFromAsset throws when the asset cannot be read; inside SetupTask that
		// aborts setup, and nothing is drawn.
		NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/ARLRDBD.ttf");


		// ARGB_8888 keeps an alpha channel, which the DST_IN mask needs to cut the round face out
		// of the square bitmap.
		palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(palletBitmap);

		backgroundBitmapPaint = new Paint();
		backgroundBitmapPaint.setColor(Color.WHITE);
		backgroundBitmapPaint.setFilterBitmap(true);

		backgroundColorTintPaint = new Paint();
		backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.white));
		backgroundColorTintPaint.setAntiAlias(true);
		backgroundColorTintPaint.setStyle(Paint.Style.FILL);
		backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

		background2ColorTintPaint = new Paint();
		background2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
		background2ColorTintPaint.setAntiAlias(true);
		background2ColorTintPaint.setStyle(Paint.Style.FILL);
		background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

		ambientColorTintPaint = new Paint();
		ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
		ambientColorTintPaint.setAlpha(255);
		ambientColorTintPaint.setAntiAlias(true);
		ambientColorTintPaint.setStyle(Paint.Style.STROKE);
		// Stroke widths are given for a 300 px face and scaled by setStrokeThickness, so 3 becomes
		// 4.5 px on a 450 px screen.
		setStrokeThickness(ambientColorTintPaint, 3);
		ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

		ambientCircleCenterPaint = new Paint();
		ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
		ambientCircleCenterPaint.setAlpha(255);
		ambientCircleCenterPaint.setAntiAlias(true);
		ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
		setStrokeThickness(ambientCircleCenterPaint, 3);
		ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

		tickPaint = new Paint();
		tickPaint.setColor(context.getResources().getColor(R.color.white));
		setStrokeThickness(tickPaint, 2);
		tickPaint.setAntiAlias(true);
		tickPaint.setStyle(Paint.Style.STROKE);

		analogCalendar = Calendar.getInstance();
		digital_mAmString = "AM";
		digital_mPmString = "PM";

		backgroundPaint = new Paint();
		backgroundPaint.setColor(resources.getColor(R.color.black));
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setFilterBitmap(true);

		datePaint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
		datePaint.setTextAlign(Paint.Align.CENTER);

		date2Paint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
		date2Paint.setTextAlign(Paint.Align.CENTER);

		digitalHourPaint = new Paint();
		digitalHourPaint.setTextAlign(Paint.Align.CENTER);
		digitalHourPaint.setFilterBitmap(true);

		digitalHourGlowPaint = new Paint();
		digitalHourGlowPaint.setColor(resources.getColor(R.color.white));
		digitalHourGlowPaint.setFilterBitmap(true);
		setPaintGlow(digitalHourGlowPaint, defaultGlow);

		digitalMinutePaint = new Paint();
		digitalMinutePaint.setTextAlign(Paint.Align.CENTER);
		digitalMinutePaint.setFilterBitmap(true);

		digitalMinuteGlowPaint = new Paint();
		digitalMinuteGlowPaint.setColor(resources.getColor(R.color.white));
		digitalMinuteGlowPaint.setFilterBitmap(true);
		setPaintGlow(digitalMinuteGlowPaint, defaultGlow);

		digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
		digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

		digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
		digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

		watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
		watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
		watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

		watchBitmapPaint = new Paint();
		watchBitmapPaint.setColor(resources.getColor(R.color.white));
		watchBitmapPaint.setFilterBitmap(true);
		watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
		// One SRC_ATOP filter object is shared by the watch, digital, phone and weather icon
		// paints; setColor and setupOptions later give each paint its own new filter rather than
		// change this one.
		PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		watchBitmapPaint.setColorFilter(porterDuffColorFilter);

		digitalBitmapPaint = new Paint();
		digitalBitmapPaint.setColor(resources.getColor(R.color.white));
		digitalBitmapPaint.setFilterBitmap(true);
		digitalBitmapPaint.setTextAlign(Paint.Align.CENTER);
		digitalBitmapPaint.setColorFilter(porterDuffColorFilter);

		stepTextPaint = createTextPaint(resources.getColor(R.color.white));
		stepTextPaint.setTextAlign(Paint.Align.CENTER);

		phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
		phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
		phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

		phoneBitmapPaint = new Paint();
		phoneBitmapPaint.setColor(resources.getColor(R.color.white));
		phoneBitmapPaint.setFilterBitmap(true);
		phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
		phoneBitmapPaint.setColorFilter(porterDuffColorFilter);

		weatherTextPaint = createTextPaint(resources.getColor(R.color.white));
		weatherTextPaint.setTextAlign(Paint.Align.CENTER);

		weatherBitmapPaint = new Paint();
		weatherBitmapPaint.setColor(resources.getColor(R.color.white));
		weatherBitmapPaint.setFilterBitmap(true);
		weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
		weatherBitmapPaint.setColorFilter(porterDuffColorFilter);

		clockHandBitmapPaint = new Paint();
		clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
		clockHandBitmapPaint.setFilterBitmap(true);

		clockHandTintBitmapPaint = new Paint();
		clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
		clockHandTintBitmapPaint.setFilterBitmap(true);

		colorSecondsTintBitmapPaint = new Paint();
		colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorSecondsTintBitmapPaint.setFilterBitmap(true);
		// This blur radius is a fixed 10 px and is not scaled by screen size, unlike the blurs
		// made by the helper methods below.
		colorSecondsTintBitmapPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));

		secondsOutterTintBitmapPaint = new Paint();
		secondsOutterTintBitmapPaint.setColor(resources.getColor(R.color.white));
		secondsOutterTintBitmapPaint.setFilterBitmap(true);
		secondsOutterTintBitmapPaint.setStyle(Paint.Style.STROKE);
		setStrokeThickness(secondsOutterTintBitmapPaint, 17);
		secondsOutterTintBitmapPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));

		colorHighlightTintBitmapPaint = new Paint();
		colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlightTintBitmapPaint.setAntiAlias(true);
		colorHighlightTintBitmapPaint.setFilterBitmap(true);

		colorHighlightGlowBitmapPaint = new Paint();
		colorHighlightGlowBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlightGlowBitmapPaint.setFilterBitmap(true);
		setPaintGlow(colorHighlightGlowBitmapPaint, defaultGlow);

		colorHighlight1TintBitmapPaint = new Paint();
		colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlight1TintBitmapPaint.setAntiAlias(true);
		colorHighlight1TintBitmapPaint.setFilterBitmap(true);

		colorHighlight1GlowBitmapPaint = new Paint();
		colorHighlight1GlowBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlight1GlowBitmapPaint.setFilterBitmap(true);
		setPaintGlow(colorHighlight1GlowBitmapPaint, defaultGlow);

		colorHighlight2TintBitmapPaint = new Paint();
		colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorHighlight2TintBitmapPaint.setAntiAlias(true);
		colorHighlight2TintBitmapPaint.setFilterBitmap(true);

		stepBitmapPaint = new Paint();
		stepBitmapPaint.setColor(resources.getColor(R.color.white));
		stepBitmapPaint.setAntiAlias(true);
		stepBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(stepBitmapPaint, 8);
		stepBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed1TintBitmapPaint = new Paint();
		colorLed1TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed1TintBitmapPaint.setAntiAlias(true);
		colorLed1TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed1TintBitmapPaint, 7);
		colorLed1TintBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed2TintBitmapPaint = new Paint();
		colorLed2TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed2TintBitmapPaint.setAntiAlias(true);
		colorLed2TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed2TintBitmapPaint, 7);
		colorLed2TintBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed3TintBitmapPaint = new Paint();
		colorLed3TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed3TintBitmapPaint.setAntiAlias(true);
		colorLed3TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed3TintBitmapPaint, 7);
		colorLed3TintBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed4TintBitmapPaint = new Paint();
		colorLed4TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed4TintBitmapPaint.setAntiAlias(true);
		colorLed4TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed4TintBitmapPaint, 7);
		colorLed4TintBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed5TintBitmapPaint = new Paint();
		colorLed5TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed5TintBitmapPaint.setAntiAlias(true);
		colorLed5TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed5TintBitmapPaint, 7);
		colorLed5TintBitmapPaint.setStyle(Paint.Style.STROKE);

		colorLed6TintBitmapPaint = new Paint();
		colorLed6TintBitmapPaint.setColor(resources.getColor(R.color.white));
		colorLed6TintBitmapPaint.setAntiAlias(true);
		colorLed6TintBitmapPaint.setFilterBitmap(true);
		setStrokeThickness(colorLed6TintBitmapPaint, 7);
		colorLed6TintBitmapPaint.setStyle(Paint.Style.STROKE);

		dateColorFilter = new Paint();
		dateColorFilter.setColor(resources.getColor(R.color.white));
		dateColorFilter.setAntiAlias(true);
		dateColorFilter.setFilterBitmap(true);
		dateColorFilter.setStyle(Paint.Style.FILL);

		watchColorFilter = new Paint();
		watchColorFilter.setColor(resources.getColor(R.color.white));
		watchColorFilter.setAntiAlias(true);
		watchColorFilter.setStyle(Paint.Style.FILL);
		watchColorFilter.setFilterBitmap(true);

		phoneColorFilter = new Paint();
		phoneColorFilter.setColor(resources.getColor(R.color.white));
		phoneColorFilter.setAntiAlias(true);
		phoneColorFilter.setStyle(Paint.Style.FILL);
		phoneColorFilter.setFilterBitmap(true);

		weatherColorFilter = new Paint();
		weatherColorFilter.setColor(resources.getColor(R.color.white));
		weatherColorFilter.setAntiAlias(true);
		weatherColorFilter.setStyle(Paint.Style.FILL);
		weatherColorFilter.setFilterBitmap(true);

		stepColorFilter = new Paint();
		stepColorFilter.setColor(resources.getColor(R.color.white));
		stepColorFilter.setAntiAlias(true);
		stepColorFilter.setStyle(Paint.Style.FILL);
		stepColorFilter.setFilterBitmap(true);

		batteryPercentPaint = new Paint();
		batteryPercentPaint.setColor(resources.getColor(R.color.white));
		batteryPercentPaint.setStyle(Paint.Style.STROKE);
		batteryPercentPaint.setFilterBitmap(true);
		setStrokeThickness(batteryPercentPaint, 7);
		// Dashes of 2 on and 3 off at the 300 px reference, which is 3 and 4.5 px on a 450 px
		// face.
		setDashedStroke(batteryPercentPaint, 2, 3);

		dateBitmapPaint = new Paint();
		dateBitmapPaint.setStyle(Paint.Style.FILL);
		dateBitmapPaint.setColor(resources.getColor(R.color.white));
		dateBitmapPaint.setFilterBitmap(true);

		canvasMaskPaint = new Paint();
		canvasMaskPaint.setColor(Color.BLACK);
		canvasMaskPaint.setFilterBitmap(true);
		// DST_IN keeps destination pixels only where the mask is opaque, scaling their alpha by
		// the mask's alpha, so drawing the mask last crops the finished frame to its shape.
		canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		shortcutPaint = new Paint();
		shortcutPaint.setFilterBitmap(true);

		snowPaint = new Paint();
		snowPaint.setFilterBitmap(true);

		shortcutBWPaint = new Paint();
		shortcutBWPaint.setFilterBitmap(true);
		// Saturation 0 turns anything drawn with this paint grey; it serves the background in
		// grayscale always-on display and third-party small images in the grey cases.
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(cm));

		mHandCenterPaintBitmap = new Paint();
		mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
		mHandCenterPaintBitmap.setFilterBitmap(true);

		compRangedValue1Paint = createTextPaint(resources.getColor(R.color.mediumgrey));
		compRangedValue1Paint.setStyle(Paint.Style.STROKE);
		compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
		compRangedValue1Paint.setAntiAlias(true);
		setStrokeThickness(compRangedValue1Paint, 4);

		compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
		compRangedValue2Paint.setStyle(Paint.Style.STROKE);
		compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
		compRangedValue2Paint.setAntiAlias(true);
		setStrokeThickness(compRangedValue2Paint, 4);

		// Capacity hints only. compIdArray maps position i in COMPLICATION_IDS to the id, which
		// with the current ids is the same number.
		compLongTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
		compRangePaintArray = new SparseArray<>(COMPLICATION_IDS.length);
		compShortTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
		compIconPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
		compIdArray = new SparseArray<>(COMPLICATION_IDS.length);
		for (int i = 0; i < COMPLICATION_IDS.length; i++) {
			compIdArray.put(i, COMPLICATION_IDS[i]);
		}
		for (int i = 0; i < COMPLICATION_IDS.length; i++) {
			// One Paint per slot, shared by the three text maps below.
			Paint compPaint = createTextPaint(getResources().getColor(R.color.white), NORMAL_TYPEFACE);
			compPaint.setTextAlign(Paint.Align.CENTER);
			compRangePaintArray.put(compIdArray.get(i), compPaint);
			compShortTextPaintArray.put(compIdArray.get(i), compPaint);
			compLongTextPaintArray.put(compIdArray.get(i), compPaint);
		}

		// Reads the theme colours now; they are pushed into the paints later by setThemeOptions in
		// scaleAllImages, once the screen size fields are set.
		setThemeColors();
		digitalCalendar = Calendar.getInstance();
		date = new Date();
		weatherCondition = pelteraData.getInt("weatherCondition", -1);
		// Placeholder label; setWeather in scaleAllImages replaces it with the stored temperature.
		currentTemp = "13\u00b0";
	}

	private Resources getResources() {
		return context.getResources();
	}

	/**
	 * Scales a thickness given for a 300 px face: thickness 3 on a 400 px screen gives 3 * 400 /
	 * 300 = 4 px.
	 */
	private void setStrokeThickness(Paint paint, float thickness) {
		paint.setStrokeWidth(thickness * screenSize / 300f);
	}

	/**
	 * Both intervals scale with the screen, so the dash pattern looks the same on every size;
	 * phase 0 starts with an on segment.
	 */
	private void setDashedStroke(Paint paint, float on, float off) {
		float[] intervals = new float[2];
		intervals[0] = on * screenSize / 300f;
		intervals[1] = off * screenSize / 300f;
		PathEffect effects = new DashPathEffect(intervals, 0);
		paint.setPathEffect(effects);
	}

	/**
	 * A NORMAL blur softens the whole shape. A radius of zero or less removes any mask filter, and
	 * a positive radius scales like the stroke widths.
	 */
	private void setPaintBlur(Paint paint, float radius) {
		if (radius > 0) {
			float rad = radius * screenSize / 300f;
			BlurMaskFilter blurMaskFilter = new BlurMaskFilter(rad, BlurMaskFilter.Blur.NORMAL);
			paint.setMaskFilter(blurMaskFilter);
		} else {
			paint.setMaskFilter(null);
		}
	}

	/**
	 * Same as setPaintBlur but with OUTER, which draws only the halo outside the shape;
	 * setupEverything uses defaultGlow 10, which is 15 px on a 450 px face.
	 */
	private void setPaintGlow(Paint paint, float radius) {
		if (radius > 0) {
			float rad = radius * screenSize / 300f;
			BlurMaskFilter blurMaskFilter = new BlurMaskFilter(rad, BlurMaskFilter.Blur.OUTER);
			paint.setMaskFilter(blurMaskFilter);
		} else {
			paint.setMaskFilter(null);
		}
	}

	/**
	 * Radial gradient centred on the canvas with color2 at the centre and color1 at radius,
	 * mirrored beyond it. Callers pass background2 as color1 and background1 as color2, so the
	 * first background colour sits in the middle. With screenWidth 400 the radius is 240, so the
	 * drawn disc of radius 200 never reaches the mirrored part.
	 */
	private void setBackgroundGradient(Paint paint, float width, float height, int radius, int color1, int color2) {
		paint.setColor(color1);
		RadialGradient shader = new RadialGradient(width / 2, height / 2, radius, color2, color1,
				Shader.TileMode.MIRROR);
		paint.setShader(shader);
	}

	/**
	 * Sets a linear gradient from (x0, y0) to (x1, y1) with the first gradientQty colours,
	 * mirrored beyond the ends. The preference must lie between 2, the fewest colours
	 * LinearGradient accepts, and colors.length. When isGradient is false the paint keeps whatever
	 * shader it had.
	 */
	private void setTextGradient(Paint paint, float x0, float y0, float x1, float y1, int[] colors, boolean isGradient) {
		if (isGradient) {
			int gradientSize = sharedPrefs.getInt("gradientQty", 2);
			int[] usedColors = new int[gradientSize];

			for (int i = 0; i < gradientSize; i++) {
				usedColors[i] = colors[i];
			}

			LinearGradient shader = new LinearGradient(x0, y0, x1, y1, usedColors, null,
					Shader.TileMode.MIRROR);
			paint.setShader(shader);
		}
	}

	/**
	 * Either clears the hour gradient and stores a flat LED1 colour, when the LED gradient switch
	 * is off or outline always-on display uses the ambient colour, or spans the gradient over the
	 * digital slot's text band. With a text size of 40 that band runs from cy - 14.8 to cy + 15.2,
	 * where cy is the digital slot's centre, so this must run after scaleAllImages.
	 */
	public void resetDigitalGradient() {
		if (!sharedPrefs.getBoolean("isGlow2Switch", true)
				|| (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE && sharedPrefs.getBoolean("isAlwaysAmbient", false))) {
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE && sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
				setupOptions(LED1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
			} else {
				setupOptions(LED1_COLOR, led1Color);
			}
			digitalHourPaint.setShader(null);
		} else {
			setTextGradient(digitalHourPaint, 0, compYCenterArray.get(0) + (digitalHourPaint.getTextSize() * 0.38f) - (digitalHourPaint.getTextSize() * 0.75f),
					0, compYCenterArray.get(0) + (digitalHourPaint.getTextSize() * 0.38f),
					new int[]{led1Color, led2Color, led3Color, led4Color, led5Color, led6Color}, true);
		}
	}

	/**
	 * Scales each RGB channel up by (1 + fraction) and clamps at 255, keeping alpha. Because it
	 * multiplies, black stays black: with fraction 0.2, 100 gives 120, 240 gives 255 after
	 * clamping, and 0 gives 0.
	 */
	public int lighten(int color, double fraction) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		red = lightenColor(red, fraction);
		green = lightenColor(green, fraction);
		blue = lightenColor(blue, fraction);
		int alpha = Color.alpha(color);
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Scales each channel down by (1 - fraction) and floors at 0: 200 with fraction 0.25 gives
	 * 150, and any fraction of 1 or more gives black; alpha is kept.
	 */
	public int darken(int color, double fraction) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		red = darkenColor(red, fraction);
		green = darkenColor(green, fraction);
		blue = darkenColor(blue, fraction);
		int alpha = Color.alpha(color);

		return Color.argb(alpha, red, green, blue);
	}

	private int darkenColor(int color, double fraction) {
		return (int) Math.max(color - fraction * color, 0);
	}

	private int lightenColor(int color, double fraction) {
		return (int) Math.min(color + fraction * color, 255);
	}

	/**
	 * Reloads the user theme from preferences, falling back to colour resources. Highlight2,
	 * numbers, minutes, hours, wallpaper tint and the LED colours are not read here, so only
	 * setupOptions calls change them.
	 */
	private void setThemeColors() {
		background1Color = sharedPrefs.getInt("background1ColorPicker", getResources().getColor(R.color.background1));
		background2Color = sharedPrefs.getInt("background2ColorPicker", getResources().getColor(R.color.background2));
		highlightColor = sharedPrefs.getInt("highlightColorPicker", getResources().getColor(R.color.highlight));
		highlight1Color = sharedPrefs.getInt("highlight1ColorPicker", getResources().getColor(R.color.highlight1));
		glowColor = sharedPrefs.getInt("glowColorPicker", getResources().getColor(R.color.glow));
		glow1Color = sharedPrefs.getInt("glow1ColorPicker", getResources().getColor(R.color.glow1));
		glow2Color = sharedPrefs.getInt("glow2ColorPicker", getResources().getColor(R.color.glow2));
		secondsColor = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
		textColor = sharedPrefs.getInt("textColorPicker", getResources().getColor(R.color.text));
		text1Color = sharedPrefs.getInt("text1ColorPicker", getResources().getColor(R.color.text1));
		text2Color = sharedPrefs.getInt("text2ColorPicker", getResources().getColor(R.color.text2));
		ambientColor = sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));
	}

	/**
	 * Sends one colour to the paints that use it. Only the BACKGROUND and LED branches also store
	 * it in a field; the others write only into paints, so two items that touch the same paint
	 * overwrite each other, e.g. NUMBER_COLOR and TEXT_COLOR both replace dateBitmapPaint's filter
	 * and the last call wins.
	 */
	public void setupOptions(int item, int color) {
		if (item == BACKGROUND1_COLOR) {
			background1Color = color;
			// The gradient needs both colours, so background2Color must already hold its value;
			// setThemeColors provides it before setThemeOptions reaches this branch.
			setBackgroundGradient(backgroundColorTintPaint, screenWidth, screenHeight, (int) (0.60f * screenWidth), background2Color, color);
		} else if (item == BACKGROUND2_COLOR) {
			background2Color = color;
			setBackgroundGradient(backgroundColorTintPaint, screenWidth, screenHeight, (int) (0.60f * screenWidth), color, background1Color);
		} else if (item == NUMBER_COLOR) {
			// MULTIPLY keeps the artwork's shading: a white pixel takes on the chosen colour and a
			// black pixel stays black.
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			dateBitmapPaint.setColorFilter(porterDuffColorFilter);
		} else if (item == WALLPAPER_TINT_COLOR) {
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			clockHandTintBitmapPaint.setColorFilter(porterDuffColorFilter);
		} else if (item == SECONDS_COLOR) {
			compRangedValue2Paint.setColor(color);
			digitalSecondsPaint.setColor(color);
			digitalAmPmPaint.setColor(color);
		} else if (item == MINUTES_COLOR) {
			digitalMinuteGlowPaint.setColor(color);
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			digitalMinutePaint.setColorFilter(porterDuffColorFilter);
		} else if (item == HOURS_COLOR) {
			digitalHourGlowPaint.setColor(color);
		} else if (item == HIGHLIGHT_COLOR) {
			setPaintGlow(colorHighlightGlowBitmapPaint, defaultGlow);
			colorHighlightGlowBitmapPaint.setColor(color);
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorHighlightTintBitmapPaint.setColorFilter(porterDuffColorFilter);
		} else if (item == HIGHLIGHT1_COLOR) {
			setPaintGlow(colorHighlight1GlowBitmapPaint, defaultGlow);
			colorHighlight1GlowBitmapPaint.setColor(color);
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorHighlight1TintBitmapPaint.setColorFilter(porterDuffColorFilter);
		} else if (item == HIGHLIGHT2_COLOR) {
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			colorHighlight2TintBitmapPaint.setColorFilter(porterDuffColorFilter);
		} else if (item == LED1_COLOR) {
			led1Color = color;
		} else if (item == LED2_COLOR) {
			led2Color = color;
		} else if (item == LED3_COLOR) {
			led3Color = color;
		} else if (item == LED4_COLOR) {
			led4Color = color;
		} else if (item == LED5_COLOR) {
			led5Color = color;
		} else if (item == LED6_COLOR) {
			led6Color = color;
		} else if (item == GLOW_COLOR) {
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			dateColorFilter.setColorFilter(porterDuffColorFilter);
		} else if (item == GLOW1_COLOR) {
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			watchColorFilter.setColorFilter(porterDuffColorFilter);
		} else if (item == GLOW2_COLOR) {
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			phoneColorFilter.setColorFilter(porterDuffColorFilter);
		} else if (item == TEXT_COLOR) {
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			datePaint.setColor(color);
			dateBitmapPaint.setColorFilter(porterDuffColorFilter);
			watchBatteryTextPaint.setColor(color);
			watchBitmapPaint.setColorFilter(porterDuffColorFilter);
			phoneBatteryTextPaint.setColor(color);
			phoneBitmapPaint.setColorFilter(porterDuffColorFilter);
			weatherTextPaint.setColor(color);
			weatherBitmapPaint.setColorFilter(porterDuffColorFilter);
			stepTextPaint.setColor(color);
			stepBitmapPaint.setColorFilter(porterDuffColorFilter);
			//COMP DATE
			compLongTextPaintArray.get(COMPLICATION_DATE).setColor(color);
			// Because the three maps hold one Paint per slot, these three setColor calls recolour
			// the same object. Registering the icon paints here is what fills compIconPaintArray;
			// before the first TEXT_COLOR call every lookup in it is null, which Canvas.drawBitmap
			// accepts as the default paint.
			compShortTextPaintArray.get(COMPLICATION_DATE).setColor(color);
			compRangePaintArray.get(COMPLICATION_DATE).setColor(color);
			compIconPaintArray.put(COMPLICATION_DATE, dateBitmapPaint);
			//COMP WATCH
			compLongTextPaintArray.get(COMPLICATION_WATCH).setColor(color);
			compShortTextPaintArray.get(COMPLICATION_WATCH).setColor(color);
			compRangePaintArray.get(COMPLICATION_WATCH).setColor(color);
			compIconPaintArray.put(COMPLICATION_WATCH, watchBitmapPaint);
			//COMP PHONE
			compLongTextPaintArray.get(COMPLICATION_PHONE).setColor(color);
			compShortTextPaintArray.get(COMPLICATION_PHONE).setColor(color);
			compRangePaintArray.get(COMPLICATION_PHONE).setColor(color);
			compIconPaintArray.put(COMPLICATION_PHONE, phoneBitmapPaint);
			//COMP WEATHER
			compLongTextPaintArray.get(COMPLICATION_WEATHER).setColor(color);
			compShortTextPaintArray.get(COMPLICATION_WEATHER).setColor(color);
			compRangePaintArray.get(COMPLICATION_WEATHER).setColor(color);
			compIconPaintArray.put(COMPLICATION_WEATHER, weatherBitmapPaint);
			//COMP STEP
			compLongTextPaintArray.get(COMPLICATION_STEP).setColor(color);
			compShortTextPaintArray.get(COMPLICATION_STEP).setColor(color);
			compRangePaintArray.get(COMPLICATION_STEP).setColor(color);
			compIconPaintArray.put(COMPLICATION_STEP, stepBitmapPaint);
		} else if (item == TEXT1_COLOR) {
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			weatherColorFilter.setColorFilter(porterDuffColorFilter);
		} else if (item == TEXT2_COLOR) {
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			stepColorFilter.setColorFilter(porterDuffColorFilter);
		} else if (item == AMBIENT_COLOR) {
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			// AMBIENT_COLOR runs last in the outline sequence of setAmbientScreenColors, so its
			// filter replaces the GLOW1 and GLOW2 filters on the watch and phone background
			// paints.
			ambientColorTintPaint.setColorFilter(porterDuffColorFilter);
			ambientCircleCenterPaint.setColorFilter(porterDuffColorFilter);
			watchColorFilter.setColorFilter(porterDuffColorFilter);
			phoneColorFilter.setColorFilter(porterDuffColorFilter);
			tickPaint.setColor(color);
			clockHandBitmapPaint.setColorFilter(porterDuffColorFilter);
		} else if (item == GRAYSCALE_GLOW_COLOR) {
			PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
			backgroundBitmapPaint.setColorFilter(porterDuffColorFilter);
		}
	}

	/**
	 * Drops any MULTIPLY filter the ambient branch put on the hand paint by replacing the Paint
	 * with a fresh white one.
	 */
	private void resetHandsFilter() {
		clockHandBitmapPaint.reset();
		clockHandBitmapPaint = new Paint();
		clockHandBitmapPaint.setColor(Color.WHITE);
		clockHandBitmapPaint.setFilterBitmap(true);
	}

	/**
	 * Reapplies the full user theme. BACKGROUND1 runs first so both gradient colours are current
	 * when BACKGROUND2 rebuilds the shader, and GRAYSCALE_GLOW with white leaves the background
	 * art unchanged under its MULTIPLY filter.
	 */
	public void setThemeOptions() {
		setThemeColors();
		setupOptions(BACKGROUND1_COLOR, background1Color);
		setupOptions(BACKGROUND2_COLOR, background2Color);
		setupOptions(HIGHLIGHT_COLOR, highlightColor);
		setupOptions(HIGHLIGHT1_COLOR, highlight1Color);
		setupOptions(GLOW_COLOR, glowColor);
		setupOptions(GLOW1_COLOR, glow1Color);
		setupOptions(GLOW2_COLOR, glow2Color);
		setupOptions(SECONDS_COLOR, secondsColor);
		setupOptions(TEXT_COLOR, textColor);
		setupOptions(TEXT1_COLOR, text1Color);
		setupOptions(TEXT2_COLOR, text2Color);
		setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
	}

	/**
	 * Fixed grey palette. It does not reread preferences, so the theme fields keep their previous
	 * values for the next switch back to colour.
	 */
	private void setThemeOptionsGrey() {
		setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.darkgrey));
		setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.black));
		setupOptions(HIGHLIGHT_COLOR, getResources().getColor(R.color.mediumgrey));
		setupOptions(HIGHLIGHT1_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GLOW_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GLOW1_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GLOW2_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(SECONDS_COLOR, Color.WHITE);
		setupOptions(TEXT_COLOR, Color.WHITE);
		setupOptions(TEXT1_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(TEXT2_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
	}

	/**
	 * Grey palette in which both highlight tints take the ambient colour, so setThemeColors runs
	 * first to refresh ambientColor. GRAYSCALE_GLOW with light grey darkens the background art
	 * through its MULTIPLY filter.
	 */
	private void setThemeOptionsGlow() {
		setThemeColors();
		setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.darkgrey));
		setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.black));
		setupOptions(HIGHLIGHT_COLOR, ambientColor);
		setupOptions(HIGHLIGHT1_COLOR, ambientColor);
		setupOptions(GLOW_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GLOW1_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GLOW2_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(SECONDS_COLOR, getResources().getColor(R.color.white));
		setupOptions(TEXT_COLOR, getResources().getColor(R.color.white));
		setupOptions(TEXT1_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(TEXT2_COLOR, getResources().getColor(R.color.lightgrey));
		setupOptions(GRAYSCALE_GLOW_COLOR, getResources().getColor(R.color.lightgrey));
	}

	/**
	 * Applies or removes OUTER glows on the digital text paints, 10 units for time and 5 for AM/PM
	 * at the 300 px reference.
	 */
	private void setGlowPaints(boolean draw) {
		if (draw) {
			setPaintGlow(digitalHourPaint, 10f);
			setPaintGlow(digitalMinutePaint, 10f);
			setPaintGlow(digitalSecondsPaint, 10f);
			setPaintGlow(digitalAmPmPaint, 5f);
		} else {
			setPaintGlow(digitalHourPaint, 0f);
			setPaintGlow(digitalMinutePaint, 0f);
			setPaintGlow(digitalSecondsPaint, 0f);
			setPaintGlow(digitalAmPmPaint, 0f);
		}
	}

	public void setAmbientScreenColors() {
		// Ambient and always-ambient share the same mapping: outline mode tints everything with
		// the ambient colour, and the grey and glow modes use fixed palettes. Other modes fall
		// back to the user's theme.
		if (sharedPrefs.getBoolean("inAmbientMode", false)) {
			// In ambient mode screenMode alone decides; the interactive branch below applies the
			// same mapping only when isAlwaysAmbient is set and otherwise always uses the user
			// theme.
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
				//AMBIENTMODE
				setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				// Each call re-reads the same preference, so every item gets the one ambient
				// colour, with white as fallback.
				setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(GLOW_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(GLOW1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(GLOW2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
			} else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
				//GRAYSCALE
				resetHandsFilter();
				// resetHandsFilter has just run so the hand paint loses any ambient tint before
				// the grey palette is applied.
				setThemeOptionsGrey();
			} else if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE) {
				//GLOW
				resetHandsFilter();
				setThemeOptionsGlow();
			} else {
				//COLOR
				resetHandsFilter();
				setThemeOptions();
			}
		} else {
			//INTERACTIVEMODE
			if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
				// Always-on display in interactive mode mirrors the ambient mapping above.
				if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
					//AMBIENTMODE
					setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(GLOW_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(GLOW1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(GLOW2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
					setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
				} else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
					//GRAYSCALE
					resetHandsFilter();
					setThemeOptionsGrey();
				} else if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE) {
					//GLOW
					resetHandsFilter();
					setThemeOptionsGlow();
				} else {
					//COLOR
					resetHandsFilter();
					setThemeOptions();
				}
			} else {
				//COLOR
				resetHandsFilter();
				// Plain interactive display: the full user theme, whatever screenMode holds.
				setThemeOptions();
			}
		}
	}

	/**
	 * Uses NORMAL_TYPEFACE as it is at call time; setupEverything creates it before any text
	 * paint, otherwise the paint would get a null typeface and the system default font.
	 */
	private Paint createTextPaint(int textColor) {
		return createTextPaint(textColor, NORMAL_TYPEFACE);
	}

	protected Paint createTextPaint(int textColor, Typeface typeface) {
		Paint paint = new Paint();
		paint.setColor(textColor);
		paint.setTypeface(typeface);
		paint.setAntiAlias(true);
		return paint;
	}

	/**
	 * Sets text sizes from 300 px reference values. It reads screenWidth, so it must follow
	 * scaleAllImages or every size becomes 0. The date paint is resized again when its text
	 * changes, and complication paints get sizes inside drawThirdPartyComp.
	 */
	public void setPaintTextSizes() {
		isRound = true;
		resetTextPaint(datePaint, 18);
		resetTextPaint(digitalSecondsPaint, 22);
		resetTextPaint(digitalAmPmPaint, 21);
		resetTextPaint(watchBatteryTextPaint, 18);
		resetTextPaint(phoneBatteryTextPaint, 18);
		resetTextPaint(weatherTextPaint, 18);
		resetTextPaint(stepTextPaint, 18);
	}

	/**
	 * Scales a 300 px reference size to the screen: 18 on a 450 px face gives 27. Callers use it
	 * to restore the base size before resizePaintTextSize, which only ever shrinks.
	 */
	private synchronized void resetTextPaint(Paint paint, int size) {
		paint.setTextSize(size * (screenWidth / 300f));
	}

	/**
	 * Outline-mode colouring: text paints get the colour directly, and icon paints get an SRC_ATOP
	 * filter that replaces each opaque pixel's colour while keeping its alpha, so icons become
	 * flat silhouettes.
	 */
	public void setColor(int color) {
		for (int i = 0; i < COMPLICATION_IDS.length; i++) {
			compRangePaintArray.get(compIdArray.get(i)).setColor(color);
			compShortTextPaintArray.get(compIdArray.get(i)).setColor(color);
			compLongTextPaintArray.get(compIdArray.get(i)).setColor(color);
		}
		digitalAmPmPaint.setColor(color);
		digitalSecondsPaint.setColor(color);
		datePaint.setColor(color);
		date2Paint.setColor(color);
		batteryPercentPaint.setColor(color);
		watchBatteryTextPaint.setColor(color);
		phoneBatteryTextPaint.setColor(color);
		weatherTextPaint.setColor(color);
		stepTextPaint.setColor(color);
		PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		digitalBitmapPaint.setColorFilter(porterDuffColorFilter);
		dateBitmapPaint.setColorFilter(porterDuffColorFilter);
		watchBitmapPaint.setColorFilter(porterDuffColorFilter);
		phoneBitmapPaint.setColorFilter(porterDuffColorFilter);
		weatherBitmapPaint.setColorFilter(porterDuffColorFilter);
	}

	public void setNumbers() {
	}

	/**
	 * Zero-pads to two digits, 7 giving "07", so minutes and seconds always yield two characters
	 * for the glyph lookup.
	 */
	private String formatTwoDigitNumber(int hour) {
		return String.format("%02d", hour);
	}

	/**
	 * Calendar.AM is 0; any other value, Calendar.PM included, maps to the PM label.
	 */
	private String getAmPmString(int amPm) {
		return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
	}

	/**
	 * Lays out the face for the current screenSize and loads all artwork. drawClock stays false
	 * for the whole call so a frame drawn meanwhile paints a placeholder. The screen is treated as
	 * square: width and height both equal screenSize and the centre is at half of it.
	 */
	public void scaleAllImages() {
		drawClock = false;
		screenWidth = screenSize;
		screenHeight = screenSize;

		mCenterX = screenSize / 2f;
		mCenterY = screenSize / 2f;

		// Sets scale from the mask's width. If the mask were 600 px wide and screenSize 450, scale
		// would be 0.75 and every layer passed through scaleImage would shrink to three quarters.
		setImageScale(context.getResources(), R.drawable.watch_bg_mask);

		compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
		compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
		compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
		compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);

		numbersAmbientArray = new SparseArray<>(11);
		numbersBackArray = new SparseArray<>(11);
		numbersColor1Array = new SparseArray<>(11);
		numbersColor2Array = new SparseArray<>(11);
		numbersTopArray = new SparseArray<>(11);

		// Slot centres are fractions of the screen: on a 400 px face the digital slot centres near
		// (200, 304) and the date slot near (54, 189.5).
		compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.50000000f);
		compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.13493253f);
		compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.27736133f);
		compXCenterArray.put(COMPLICATION_PHONE, screenWidth * 0.5869565f);
		compXCenterArray.put(COMPLICATION_WEATHER, screenWidth * 0.48425788f);
		compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.8350825f);

		compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.7601199f);
		compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.4737631f);
		compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.21064468f);
		compYCenterArray.put(COMPLICATION_PHONE, screenHeight * 0.14392804f);
		compYCenterArray.put(COMPLICATION_WEATHER, screenHeight * 0.39355323f);
		compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.3508246f);

		// All slots share one box of about 82.5 by 30.3 px on a 400 px face; icon sizes and text
		// fitting derive from it.
		compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.20614693f);
		compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.20614693f);
		compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.20614693f);
		compWidthArray.put(COMPLICATION_PHONE, screenWidth * 0.20614693f);
		compWidthArray.put(COMPLICATION_WEATHER, screenWidth * 0.20614693f);
		compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.20614693f);

		compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.075712144f);
		compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.075712144f);
		compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.075712144f);
		compHeightArray.put(COMPLICATION_PHONE, screenHeight * 0.075712144f);
		compHeightArray.put(COMPLICATION_WEATHER, screenHeight * 0.075712144f);
		compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.075712144f);

		// The theme is applied first and the mode overrides after it, so the ambient, grey and
		// glow palettes win over the user colours.
		setThemeOptions();
		setAmbientScreenColors();

		if (isWidget) {
			// The frame follows the widgetImage preference; onDraw reloads it for widgets on every
			// frame as well.
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
		}

		backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background);
		// With scaleToFit false the bitmap is always scaled by scale, whatever its width.
		backgroundBitmap = scaleImage(backgroundBitmap, screenWidth, false);

		backgroundAmbientBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_ambient);
		backgroundAmbientBitmap = scaleImage(backgroundAmbientBitmap, screenWidth, false);

		backgroundTopBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background_top);
		backgroundTopBitmap = scaleImage(backgroundTopBitmap, screenWidth, false);

		backgroundGlassBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_glass);
		backgroundGlassBitmap = scaleImage(backgroundGlassBitmap, screenWidth, false);

		backgroundSnowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_snow);
		backgroundSnowBitmap = scaleImage(backgroundSnowBitmap, screenWidth, false);

		snowFlakeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watch_bg_snowflake);
		// Fits the flake in a square 2.4% of the width, about 9.6 px on a 400 px face, keeping its
		// aspect ratio.
		snowFlakeBitmap = scaleBitmap(snowFlakeBitmap, screenWidth * 0.023988007f, true);


		compBgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_bg);
		compBgBitmap = scaleImage(compBgBitmap, screenWidth, false);

		compChainBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp_chain);
		compChainBitmap = scaleImage(compChainBitmap, screenWidth, false);

		// Each glyph layer is decoded and then replaced in its map by a copy scaled by scale.
		numbersAmbientArray.put(0, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0_ambient));
		numbersAmbientArray.put(0, scaleImage(numbersAmbientArray.get(0), screenWidth, false));
		numbersBackArray.put(0, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0_back));
		numbersBackArray.put(0, scaleImage(numbersBackArray.get(0), screenWidth, false));
		numbersColor1Array.put(0, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0_color1));
		numbersColor1Array.put(0, scaleImage(numbersColor1Array.get(0), screenWidth, false));
		numbersColor2Array.put(0, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0_color2));
		numbersColor2Array.put(0, scaleImage(numbersColor2Array.get(0), screenWidth, false));
		numbersTopArray.put(0, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0_top));
		numbersTopArray.put(0, scaleImage(numbersTopArray.get(0), screenWidth, false));

		numbersAmbientArray.put(1, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1_ambient));
		numbersAmbientArray.put(1, scaleImage(numbersAmbientArray.get(1), screenWidth, false));
		numbersBackArray.put(1, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1_back));
		numbersBackArray.put(1, scaleImage(numbersBackArray.get(1), screenWidth, false));
		numbersColor1Array.put(1, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1_color1));
		numbersColor1Array.put(1, scaleImage(numbersColor1Array.get(1), screenWidth, false));
		numbersColor2Array.put(1, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1_color2));
		numbersColor2Array.put(1, scaleImage(numbersColor2Array.get(1), screenWidth, false));
		numbersTopArray.put(1, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1_top));
		numbersTopArray.put(1, scaleImage(numbersTopArray.get(1), screenWidth, false));

		numbersAmbientArray.put(2, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2_ambient));
		numbersAmbientArray.put(2, scaleImage(numbersAmbientArray.get(2), screenWidth, false));
		numbersBackArray.put(2, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2_back));
		numbersBackArray.put(2, scaleImage(numbersBackArray.get(2), screenWidth, false));
		numbersColor1Array.put(2, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2_color1));
		numbersColor1Array.put(2, scaleImage(numbersColor1Array.get(2), screenWidth, false));
		numbersColor2Array.put(2, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2_color2));
		numbersColor2Array.put(2, scaleImage(numbersColor2Array.get(2), screenWidth, false));
		numbersTopArray.put(2, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2_top));
		numbersTopArray.put(2, scaleImage(numbersTopArray.get(2), screenWidth, false));

		numbersAmbientArray.put(3, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3_ambient));
		numbersAmbientArray.put(3, scaleImage(numbersAmbientArray.get(3), screenWidth, false));
		numbersBackArray.put(3, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3_back));
		numbersBackArray.put(3, scaleImage(numbersBackArray.get(3), screenWidth, false));
		numbersColor1Array.put(3, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3_color1));
		numbersColor1Array.put(3, scaleImage(numbersColor1Array.get(3), screenWidth, false));
		numbersColor2Array.put(3, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3_color2));
		numbersColor2Array.put(3, scaleImage(numbersColor2Array.get(3), screenWidth, false));
		numbersTopArray.put(3, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3_top));
		numbersTopArray.put(3, scaleImage(numbersTopArray.get(3), screenWidth, false));

		numbersAmbientArray.put(4, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4_ambient));
		numbersAmbientArray.put(4, scaleImage(numbersAmbientArray.get(4), screenWidth, false));
		numbersBackArray.put(4, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4_back));
		numbersBackArray.put(4, scaleImage(numbersBackArray.get(4), screenWidth, false));
		numbersColor1Array.put(4, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4_color1));
		numbersColor1Array.put(4, scaleImage(numbersColor1Array.get(4), screenWidth, false));
		numbersColor2Array.put(4, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4_color2));
		numbersColor2Array.put(4, scaleImage(numbersColor2Array.get(4), screenWidth, false));
		numbersTopArray.put(4, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4_top));
		numbersTopArray.put(4, scaleImage(numbersTopArray.get(4), screenWidth, false));

		numbersAmbientArray.put(5, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5_ambient));
		numbersAmbientArray.put(5, scaleImage(numbersAmbientArray.get(5), screenWidth, false));
		numbersBackArray.put(5, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5_back));
		numbersBackArray.put(5, scaleImage(numbersBackArray.get(5), screenWidth, false));
		numbersColor1Array.put(5, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5_color1));
		numbersColor1Array.put(5, scaleImage(numbersColor1Array.get(5), screenWidth, false));
		numbersColor2Array.put(5, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5_color2));
		numbersColor2Array.put(5, scaleImage(numbersColor2Array.get(5), screenWidth, false));
		numbersTopArray.put(5, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5_top));
		numbersTopArray.put(5, scaleImage(numbersTopArray.get(5), screenWidth, false));

		numbersAmbientArray.put(6, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6_ambient));
		numbersAmbientArray.put(6, scaleImage(numbersAmbientArray.get(6), screenWidth, false));
		numbersBackArray.put(6, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6_back));
		numbersBackArray.put(6, scaleImage(numbersBackArray.get(6), screenWidth, false));
		numbersColor1Array.put(6, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6_color1));
		numbersColor1Array.put(6, scaleImage(numbersColor1Array.get(6), screenWidth, false));
		numbersColor2Array.put(6, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6_color2));
		numbersColor2Array.put(6, scaleImage(numbersColor2Array.get(6), screenWidth, false));
		numbersTopArray.put(6, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6_top));
		numbersTopArray.put(6, scaleImage(numbersTopArray.get(6), screenWidth, false));

		numbersAmbientArray.put(7, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7_ambient));
		numbersAmbientArray.put(7, scaleImage(numbersAmbientArray.get(7), screenWidth, false));
		numbersBackArray.put(7, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7_back));
		numbersBackArray.put(7, scaleImage(numbersBackArray.get(7), screenWidth, false));
		numbersColor1Array.put(7, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7_color1));
		numbersColor1Array.put(7, scaleImage(numbersColor1Array.get(7), screenWidth, false));
		numbersColor2Array.put(7, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7_color2));
		numbersColor2Array.put(7, scaleImage(numbersColor2Array.get(7), screenWidth, false));
		numbersTopArray.put(7, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7_top));
		numbersTopArray.put(7, scaleImage(numbersTopArray.get(7), screenWidth, false));

		numbersAmbientArray.put(8, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8_ambient));
		numbersAmbientArray.put(8, scaleImage(numbersAmbientArray.get(8), screenWidth, false));
		numbersBackArray.put(8, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8_back));
		numbersBackArray.put(8, scaleImage(numbersBackArray.get(8), screenWidth, false));
		numbersColor1Array.put(8, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8_color1));
		numbersColor1Array.put(8, scaleImage(numbersColor1Array.get(8), screenWidth, false));
		numbersColor2Array.put(8, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8_color2));
		numbersColor2Array.put(8, scaleImage(numbersColor2Array.get(8), screenWidth, false));
		numbersTopArray.put(8, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8_top));
		numbersTopArray.put(8, scaleImage(numbersTopArray.get(8), screenWidth, false));

		numbersAmbientArray.put(9, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9_ambient));
		numbersAmbientArray.put(9, scaleImage(numbersAmbientArray.get(9), screenWidth, false));
		numbersBackArray.put(9, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9_back));
		numbersBackArray.put(9, scaleImage(numbersBackArray.get(9), screenWidth, false));
		numbersColor1Array.put(9, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9_color1));
		numbersColor1Array.put(9, scaleImage(numbersColor1Array.get(9), screenWidth, false));
		numbersColor2Array.put(9, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9_color2));
		numbersColor2Array.put(9, scaleImage(numbersColor2Array.get(9), screenWidth, false));
		numbersTopArray.put(9, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9_top));
		numbersTopArray.put(9, scaleImage(numbersTopArray.get(9), screenWidth, false));

		// Key 10 holds the colon layers, whose centre the digital clock uses as its anchor point.
		numbersAmbientArray.put(10, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon_ambient));
		numbersAmbientArray.put(10, scaleImage(numbersAmbientArray.get(10), screenWidth, false));
		numbersBackArray.put(10, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon_back));
		numbersBackArray.put(10, scaleImage(numbersBackArray.get(10), screenWidth, false));
		numbersColor1Array.put(10, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon_color1));
		numbersColor1Array.put(10, scaleImage(numbersColor1Array.get(10), screenWidth, false));
		numbersColor2Array.put(10, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon_color2));
		numbersColor2Array.put(10, scaleImage(numbersColor2Array.get(10), screenWidth, false));
		numbersTopArray.put(10, BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon_top));
		numbersTopArray.put(10, scaleImage(numbersTopArray.get(10), screenWidth, false));


		watchIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch);
		// Icons fit a square as tall as their slot, about 30 px on a 400 px face.
		watchIconBitmap = scaleBitmap(watchIconBitmap, compHeightArray.get(COMPLICATION_WATCH), true);

		phoneIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone);
		phoneIconBitmap = scaleBitmap(phoneIconBitmap, compHeightArray.get(COMPLICATION_PHONE), true);

		stepCounterBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter);
		stepCounterBitmap = scaleBitmap(stepCounterBitmap, compHeightArray.get(COMPLICATION_STEP), true);

		// setWeather fits the weather icon to the slot height, so it must run after
		// compHeightArray is filled.
		setWeather();

		canvasMaskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask);
		// Unlike the layers above, the mask is fitted to a screenWidth square with scaleBitmap, so
		// it matches the face size whatever scale is.
		canvasMaskBitmap = scaleBitmap(canvasMaskBitmap, screenWidth, true);


		snowFlakeArrayList = new ArrayList<>();

		// Creates the initial flakes with isStart true, while later additions pass false. The loop
		// re-reads the preference each pass; the default is 125 flakes.
		for (int i = 0; i < (sharedPrefs.getInt("animationSnowQty", 125)); i++) {
			addSnowflake(true);
		}

		drawClock = true;
	}

	/**
	 * Each new flake gets the current speed preference and the screen size; synchronized with the
	 * resize methods below.
	 */
	private synchronized void addSnowflake(boolean isStart) {
		snowFlakeArrayList.add(new SnowFlake(sharedPrefs.getInt("animationSpeed", 1), screenWidth, screenHeight, isStart));
	}

	/**
	 * Brings the flake count to the preference: missing flakes are added with isStart false, and
	 * surplus flakes are removed from the front of the list, where the oldest survivors sit.
	 */
	public synchronized void updateSnowFlakesQty() {
		if (sharedPrefs.getInt("animationSnowQty", 125) > snowFlakeArrayList.size()) {
			while (snowFlakeArrayList.size() < sharedPrefs.getInt("animationSnowQty", 125)) {
				addSnowflake(false);
			}
		} else {
			while (snowFlakeArrayList.size() > sharedPrefs.getInt("animationSnowQty", 125)) {
				snowFlakeArrayList.remove(0);
			}
		}
	}

	/**
	 * Applies the current speed preference to every existing flake; new flakes read it in
	 * addSnowflake.
	 */
	public synchronized void updateSnowFlakesSpeed() {
		for (SnowFlake s : snowFlakeArrayList) {
			s.setSpeed(sharedPrefs.getInt("animationSpeed", 1));
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "connected GoogleAPI");
		// Lets the step count be requested again after each connection.
		stepsRequested = false;
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.e(TAG, "suspended GoogleAPI");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.e(TAG, "connectionFailed GoogleAPI");
	}


	public boolean isWatchfaceReady() {
		return isWatchfaceReady;
	}

	/**
	 * The result is drawn from [minGlow, maxGlow). When isNegative is set it is redrawn until it
	 * is at least limit, otherwise until it is at most limit. If limit lies outside that
	 * range, the loop never ends.
	 */
	private int getNewGlow(boolean isNegative, int limit) {
		int newInt = random.nextInt(maxGlow - minGlow) + minGlow;

		if (isNegative) {
			while (newInt < limit) {
				newInt = random.nextInt(maxGlow - minGlow) + minGlow;
			}
		} else {
			while (newInt > limit) {
				newInt = random.nextInt(maxGlow - minGlow) + minGlow;
			}
		}
		return newInt;
	}

	/**
	 * Subtracts the step and wraps on reaching -360 or below: from -355, subtracting 10 gives
	 * -365, which resets to 0.
	 */
	private void setBackgroundRotateDegree(int degree) {
		backgroundRotateDegree -= degree;
		if (backgroundRotateDegree <= -360) {
			backgroundRotateDegree = 0;
		}
	}

	/**
	 * Decodes the mask drawable only to read its width, using the backgroundBitmap field as
	 * temporary storage and recycling it; scaleAllImages assigns the real background afterwards.
	 * screenWidth must already be set, or scale becomes 0.
	 */
	private void setImageScale(Resources resources, int resId) {
		Log.d(TAG, "setImageScale()");
		backgroundBitmap = BitmapFactory.decodeResource(resources, resId);
		scale = (float) screenWidth / backgroundBitmap.getWidth();
		recycleBitmap(backgroundBitmap);
	}

	/**
	 * With scaleToFit, only images wider than bkgdWidth + 1 are scaled, so on a 400 px screen a
	 * 401 px image is kept and a 402 px one scaled; without it, images always scale. The new size
	 * comes from scale, not from bkgdWidth, so the result need not be bkgdWidth wide.
	 */
	private Bitmap scaleImage(Bitmap origImage, int bkgdWidth, boolean scaleToFit) {
		if (scaleToFit) {
			if (origImage.getWidth() > bkgdWidth + 1) {
				return Bitmap.createScaledBitmap(origImage,
						(int) (origImage.getWidth() * scale),
						(int) (origImage.getHeight() * scale), true);
			} else {
				return origImage;
			}
		} else {
			return Bitmap.createScaledBitmap(origImage,
					(int) (origImage.getWidth() * scale),
					(int) (origImage.getHeight() * scale), true);
		}
	}

	/**
	 * Builds the label in the chosen unit, so 13 becomes "13°", and commits it to the temp
	 * preference; commit writes synchronously on the calling thread.
	 */
	public void setTemp() {
		if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
			currentTemp = tempInCelcius + "\u00b0";
			prefEditor.putString("temp", currentTemp).commit();
		} else {
			currentTemp = tempInFahrenheit + "\u00b0";
			prefEditor.putString("temp", currentTemp).commit();
		}
	}

	/**
	 * Parses text such as "85%" to 85. Unparsable text yields 100 after the NumberFormatException
	 * is logged; a null argument throws NullPointerException, which is not caught here.
	 */
	private int getBatteryPercent(String percent) {
		int batteryPercent = 100;
		try {
			batteryPercent = Integer.parseInt(percent.replace("%", ""));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return batteryPercent;
	}

	/**
	 * Builds the two date lines through DateFormatter. A null entry keeps the previous string, so
	 * that line keeps showing its old text.
	 */
	public void setDateStrings() {
		DateFormatter dateFormatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev);

		String[] strings = dateFormatter.getDateStringArray();

		if (strings[0] != null) {
			dateString1 = strings[0];
		}
		if (strings[1] != null) {
			dateString2 = strings[1];
		}
	}

	/**
	 * Frees the bitmaps, rebuilds and draws synchronously through the widget path so emptyWatch
	 * exists, then switches to live-wallpaper mode. Clearing the cached date and step strings
	 * forces the date text to be refitted on the next frame.
	 */
	public void resetEverything() {
		recycleAllBitmaps();

		setWidget(true);
		createWatchWidget();

		setWidget(false);

		setLiveWallpaper(true);

		tempDate1 = "";
		tempDate2 = "";
		tempStep = "";
	}

	/**
	 * Reloads the temperature and weather icon from the data store, lowering drawClock while the
	 * icon is replaced so a frame drawn meanwhile shows only the placeholder. The stored
	 * currentTemp is used as is for tempInFahrenheit and passed through ConverterUtil for
	 * tempInCelcius, and setTemp picks one by unit.
	 */
	public void setWeather() {
		Log.d(TAG, "setWeather: ");
		drawClock = false;

		tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
		tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
		setTemp();

		weatherIconBitmap = WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context);

		// The icon is fitted to the weather slot's height, so compHeightArray must exist before
		// this runs.
		weatherIconBitmap = scaleBitmap(weatherIconBitmap, compHeightArray.get(COMPLICATION_WEATHER), true);

		drawClock = true;
	}

	/**
	 * Cycles a counter through 0 to 4: 3 becomes 4 and 4 becomes 0.
	 */
	private int updateLongTextRefresh(int current) {
		if (current <= 3) {
			return current + 1;
		} else {
			return 0;
		}
	}

	/**
	 * Draws the last rendered face and its frame onto a wallpaper canvas. Vertical placement comes
	 * from wallpaperPlacement: on a 2000 px tall canvas with a 600 px frame, 2 gives a centre of
	 * 50 + 300 = 350, 3 gives 1320 - 300 = 1020, and any other value 1720 - 300 = 1420. emptyWatch
	 * must be loaded, which the widget setup path does.
	 */
	public void setLiveWallpaper(Canvas canvas, float centerX) {
		if (canvas != null) {
			try {
				float centerY = 0;
				// Any wallpaperSize other than 0 centres the face horizontally and ignores the
				// centerX argument.
				if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
					centerX = canvas.getWidth() / 2;
				}
				if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
					centerY = canvas.getHeight() * 0.025f + (emptyWatch.getHeight() / 2);
				} else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
					centerY = (canvas.getHeight() * 0.66f) - (emptyWatch.getHeight() / 2);
				} else {
					centerY = (canvas.getHeight() - canvas.getHeight() * 0.140f) - (emptyWatch.getHeight() / 2);
				}

				canvas.drawBitmap(palletBitmap, centerX - (palletBitmap.getWidth() / 2), centerY - (palletBitmap.getHeight() / 2), backgroundPaint);
				canvas.drawBitmap(emptyWatch, centerX - (emptyWatch.getWidth() / 2), centerY - (emptyWatch.getHeight() / 2), backgroundPaint);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				recycleAllBitmaps();
				setWidget(true);
				createWatchWidget();
				setWidget(false);
				setLiveWallpaper(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same scheduling as start: one frame after 80 ms on 300 px screens and after 20 ms elsewhere.
	 */
	public void updateSeconds() {
		if (mHandler != null) {
			if (screenWidth == 300) {
				mHandler.postDelayed(refreshWatchRunnable, 80);
			} else {
				mHandler.postDelayed(refreshWatchRunnable, 20);
			}
		}
	}

	private static final int MSG_UPDATE_TIME = 0;

	/**
	 * Applies the zone preferences, where the marker "default" means the device zone.
	 * TimeZone.getTimeZone returns GMT for an id it does not recognise.
	 */
	public void setTimeZones() {
		if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
			analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
		} else {
			analogCalendar.setTimeZone(TimeZone.getDefault());
		}
		if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
			digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
		} else {
			digitalCalendar.setTimeZone(TimeZone.getDefault());
		}
	}

	/**
	 * Removes the pending frame; since only the runnable reschedules itself, this ends the loop
	 * until start is called again.
	 */
	public void endWatchRefresh() {
		if (mHandler != null) {
			mHandler.removeCallbacks(refreshWatchRunnable);
		}
	}

	public boolean isWidget() {
		return isWidget;
	}

	public void setWidget(boolean widget) {
		isWidget = widget;
	}

	public boolean isLiveWallpaper() {
		return isLiveWallpaper;
	}

	public void setLiveWallpaper(boolean liveWallpaper) {
		isLiveWallpaper = liveWallpaper;
	}

	/**
	 * Returns the widget bitmap sized for the display's shorter side; widgetBitmap exists only
	 * after a widget onDraw. If that side exceeds the bitmap width it is returned as is, otherwise
	 * a square copy is made: on a 1080 x 2340 display a 1400 px bitmap becomes 1080 x 1080 and a
	 * 630 px one is returned unchanged. Failures return null.
	 */
	public Bitmap getWidgetBitmap() {
		WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		int width = size.x;
		int height = size.y;

		if (smaller(width, height) > widgetBitmap.getWidth()) {
			return widgetBitmap;
		} else {
			try {
				return resizeBitmap(widgetBitmap, smaller(width, height), smaller(width, height));
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Loads the frame for watchType 0 to 7, sized from 1.48 times screenSize; any other value
	 * leaves the previous emptyWatch in place, which may still be null.
	 */
	public void setupWidgetImage(int watchType) {
		switch (watchType) {
			case 0:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
				break;
			case 1:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
				break;
			case 2:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
				break;
			case 3:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
				break;
			case 4:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
				break;
			case 5:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
				break;
			case 6:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
				break;
			case 7:
				emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
				break;
			default:
				break;
		}
	}

	/**
	 * Wraps createScaledBitmap with filtering; out-of-memory and other failures are logged and
	 * turned into null.
	 */
	private Bitmap resizeBitmap(final Bitmap bitmap, final int width, final int height) {
		try {
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Draws 12 hour marks, one every 30 degrees, from radius inner out to the edge. sin gives x
	 * and -cos gives y, so i = 0 points straight up and angles grow clockwise: i = 3 gives (outer,
	 * 0) from the centre, the 3 o'clock mark. The inset is 50 px above 300 px screens and 10 px
	 * otherwise, not scaled.
	 */
	private void drawTicks(Canvas canvas) {
		final float rot = (float) ((Math.PI * 2) / 12);
		float outer = mCenterX;
		float inner;

		if (screenSize > 300) {
			inner = mCenterX - 50;
		} else {
			inner = mCenterX - 10;
		}

		for (int i = 0; i < 12; i++) {
			float tempX0 = (float) Math.sin(i * rot) * inner;
			float tempY0 = (float) -Math.cos(i * rot) * inner;
			float tempX = (float) Math.sin(i * rot) * outer;
			float tempY = (float) -Math.cos(i * rot) * outer;
			canvas.drawLine(mCenterX + tempX0, mCenterY + tempY0, mCenterX + tempX, mCenterY + tempY, tickPaint);
		}
	}

	/**
	 * Registers only once; the flag is set before the call.
	 */
	public void registerReceiver() {
		if (!registeredTimeZoneReceiver) {
			registeredTimeZoneReceiver = true;
			context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
		}
	}

	public void unregisterReceiver() {
		if (registeredTimeZoneReceiver) {
			registeredTimeZoneReceiver = false;
			context.unregisterReceiver(digitalTimeReceiver);
		}
	}

	/**
	 * Renders one frame into palletBitmap and delivers it. Widgets refresh weather, frame, colours
	 * and zones on every frame because no loop keeps their state current. When drawClock is false
	 * a plain background circle stands in for the face, and the mask is applied last in every case
	 * so only its shape stays visible.
	 */
	public void onDraw() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onDraw");
		}

		if (isWidget) {
			setWeather();
			setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
			setAmbientScreenColors();
			setTimeZones();
		}

		if (drawClock) {
			setTime();
			// isWatchfaceReady is set only by onVisibilityChanged; before that the earlier
			// contents of palletBitmap stay under the mask.
			if (isWatchfaceReady) {
				drawBackground(canvas);
			}
		} else {
			canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
		}
		try {
			// With no mask loaded yet, getWidth throws NullPointerException here; it is caught so
			// the frame is still delivered.
			canvas.drawBitmap(canvasMaskBitmap, mCenterX - (canvasMaskBitmap.getWidth() / 2), mCenterY - (canvasMaskBitmap.getHeight() / 2), canvasMaskPaint);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


		if (isWidget) {
			// A new bitmap 1.4 times screenSize is allocated for each widget frame, so
			// getWidgetBitmap always returns the latest render.
			widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.4), (int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);
			Canvas bitmapCanvas = new Canvas(widgetBitmap);

			bitmapCanvas.drawBitmap(palletBitmap, (bitmapCanvas.getWidth() / 2) - (palletBitmap.getWidth() / 2), (bitmapCanvas.getHeight() / 2) - (palletBitmap.getHeight() / 2), backgroundPaint);
			bitmapCanvas.drawBitmap(emptyWatch, (bitmapCanvas.getWidth() / 2) - (emptyWatch.getWidth() / 2), (bitmapCanvas.getHeight() / 2) - (emptyWatch.getHeight() / 2), backgroundPaint);
		} else if (!isLiveWallpaper) {
			if (imageView != null) {
				// The ImageView holds the same palletBitmap object that later frames draw into.
				imageView.setImageBitmap(palletBitmap);
			}
		}
	}

	/**
	 * Only the analog calendar is updated here; the digital calendar is set when the digital slot
	 * is drawn.
	 */
	private void setTime() {
		analogCalendar.setTimeInMillis(System.currentTimeMillis());
	}

	/**
	 * Chooses the outline or full path with the same rule as setAmbientScreenColors: ambient or
	 * always-on display with OUTLINE_MODE takes the outline path, everything else the full one.
	 * drawAmbient records the choice for the complication methods.
	 */
	private void drawBackground(Canvas canvas) {
		if (sharedPrefs.getBoolean("inAmbientMode", false)) {
			if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
				//AMBIENTMODE
				drawAmbient = true;
				backgroundAmbient(canvas);
			} else {
				//INTERACTIVEMODE
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}
		} else {
			//INTERACTIVEMODE
			if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
				if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
					//AMBIENTMODE
					drawAmbient = true;
					backgroundAmbient(canvas);
				} else {
					drawAmbient = false;
					backgroundNonAmbient(canvas);
				}
			} else {
				drawAmbient = false;
				backgroundNonAmbient(canvas);
			}
		}
	}

	/**
	 * Outline rendering: a black disc, the ambient artwork tinted with the ambient colour, the
	 * other slots if allowed, and the digital time on top.
	 */
	private void backgroundAmbient(Canvas canvas) {
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);

		canvas.drawBitmap(backgroundAmbientBitmap, mCenterX - (backgroundAmbientBitmap.getWidth() / 2), mCenterY - (backgroundAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
		if (drawComps()) {
			drawDigital(canvas);
		}
		drawComplications(COMPLICATION_DIGITAL, canvas);
	}

	/**
	 * Full rendering in layers from back to front: gradient disc, background art, complications,
	 * digital time, top art, snow (animated flakes or a static image) and, if enabled, the glass
	 * overlay.
	 */
	private void backgroundNonAmbient(Canvas canvas) {
		canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundColorTintPaint);
		// drawAmbient is always false when this runs, so the grey paint is used only for
		// GRAYSCALE_MODE with isAlwaysAmbient set.
		if (!drawAmbient && (sharedPrefs.getInt("screenMode", 0) != GRAYSCALE_MODE
				|| !sharedPrefs.getBoolean("isAlwaysAmbient", false))) {
			canvas.drawBitmap(backgroundBitmap, mCenterX - (backgroundBitmap.getWidth() / 2), mCenterY - (backgroundBitmap.getHeight() / 2), backgroundBitmapPaint);
		} else {
			canvas.drawBitmap(backgroundBitmap, mCenterX - (backgroundBitmap.getWidth() / 2), mCenterY - (backgroundBitmap.getHeight() / 2), shortcutBWPaint);
		}
		if (drawComps()) {
			drawDigital(canvas);
		}
		drawComplications(COMPLICATION_DIGITAL, canvas);
		canvas.drawBitmap(backgroundTopBitmap, mCenterX - (backgroundTopBitmap.getWidth() / 2), mCenterY - (backgroundTopBitmap.getHeight() / 2), backgroundBitmapPaint);

		int newSnowFlakesQty = 0;
		ArrayList<Integer> removeArray = new ArrayList<>();
		// Animation runs only with isAnimated set, outside ambient mode and never for widgets,
		// which draw a single frame.
		if (sharedPrefs.getBoolean("isAnimated", false) && !sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
			for (int i = 0; i < snowFlakeArrayList.size(); i++) {
				SnowFlake s = snowFlakeArrayList.get(i);

				// One Paint is reused for all flakes, so alpha and blur are set per flake; the old
				// mask filter is cleared first so a flake without blur does not inherit the
				// previous flake's.
				snowPaint.setAlpha(s.getAlpha());
				if (snowPaint.getMaskFilter() != null) {
					snowPaint.setMaskFilter(null);
				}
				if (s.getBlur() > 0) {
					snowPaint.setMaskFilter(new BlurMaskFilter(s.getBlur(), BlurMaskFilter.Blur.NORMAL));
				}
				// save and restore bracket the rotation about the flake's own centre and the
				// scale, so each flake's transform is undone before the next one is drawn.
				canvas.save();
				canvas.rotate(s.getRotation(), s.getxPosition(), s.getyPosition());
				canvas.scale(s.getWidth(), s.getHeight());

				canvas.drawBitmap(snowFlakeBitmap, s.getxPosition() - (snowFlakeBitmap.getWidth() / 2), s.getyPosition() - (snowFlakeBitmap.getHeight() / 2), snowPaint);

				// Advances the flake after drawing, so its new state shows on the next frame.
				s.increase();
				canvas.restore();

				// Indexes of fully faded flakes are collected rather than removed here, because
				// removing inside the loop would shift later indexes and skip flakes.
				if (s.getAlpha() == 0) {
					removeArray.add(i);
				}
				// Each flake that passes the vertical middle triggers exactly one new flake,
				// guarded by the replaced flag, so the population is refilled as flakes fall.
				if (s.getyPosition() > (screenHeight / 2) && !s.isReplaced()) {
					newSnowFlakesQty++;
					s.setReplaced(true);
				}
			}

			// Removing from the highest index down keeps the lower indexes valid. The cast to int
			// selects remove(int index); remove(Object) with an Integer would look for that value
			// in a list of flakes and remove nothing.
			for (int i = removeArray.size() - 1; i >= 0; i--) {
				snowFlakeArrayList.remove((int) removeArray.get(i));
			}

			for (int i = 0; i < newSnowFlakesQty; i++) {
				addSnowflake(false);
			}
		} else {
			// Static snow artwork replaces the animation when it is off, in ambient mode, or for
			// widgets.
			canvas.drawBitmap(backgroundSnowBitmap, mCenterX - (backgroundSnowBitmap.getWidth() / 2), mCenterY - (backgroundSnowBitmap.getHeight() / 2), backgroundBitmapPaint);
		}
		if (sharedPrefs.getBoolean("isBackgroundSwitch", true)) {
			canvas.drawBitmap(backgroundGlassBitmap, mCenterX - (backgroundGlassBitmap.getWidth() / 2), mCenterY - (backgroundGlassBitmap.getHeight() / 2), backgroundBitmapPaint);
		}
	}


	/**
	 * Loads a complication icon stored as a PNG in an icons folder under the app's data directory,
	 * named from the part of SHARED_PREF_NAME before the first underscore plus the slot name. An
	 * id without a case leaves iconFile null; the NullPointerException from getAbsolutePath is
	 * caught and null returned, as it is when decodeFile cannot read the file.
	 */
	private Bitmap getIcon(int item) {
		File iconDirs = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");

		String[] splitSharedPrefs = SHARED_PREF_NAME.split("_");
		File iconFile = null;
		Bitmap iconBitmap = null;

		switch (item) {
			case COMPLICATION_DIGITAL:
				iconFile = new File(iconDirs + "/" + splitSharedPrefs[0] + "_COMPLICATION_DIGITAL_icon.png");
				break;
			case COMPLICATION_DATE:
				iconFile = new File(iconDirs + "/" + splitSharedPrefs[0] + "_COMPLICATION_DATE_icon.png");
				break;
			case COMPLICATION_WATCH:
				iconFile = new File(iconDirs + "/" + splitSharedPrefs[0] + "_COMPLICATION_WATCH_icon.png");
				break;
			case COMPLICATION_PHONE:
				iconFile = new File(iconDirs + "/" + splitSharedPrefs[0] + "_COMPLICATION_PHONE_icon.png");
				break;
			case COMPLICATION_WEATHER:
				iconFile = new File(iconDirs + "/" + splitSharedPrefs[0] + "_COMPLICATION_WEATHER_icon.png");
				break;
			case COMPLICATION_STEP:
				iconFile = new File(iconDirs + "/" + splitSharedPrefs[0] + "_COMPLICATION_STEP_icon.png");
				break;
		}

		try {
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			iconBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), bitmapOptions);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iconBitmap;
	}

	/**
	 * Scales to fit a newWidth square, keeping aspect ratio: a 200 x 100 bitmap with newWidth 50
	 * gives scales 0.25 and 0.5, takes 0.25 and returns 50 x 25. On a null bitmap the
	 * NullPointerException is caught and the null argument returned. The local scale shadows the
	 * field.
	 */
	public Bitmap scaleBitmap(Bitmap bitmapToScale, float newWidth, boolean filter) {
		try {
			int width = bitmapToScale.getWidth();
			int height = bitmapToScale.getHeight();

			float scaleX = newWidth / width;
			float scaleY = newWidth / height;
			float scale = Math.min(scaleX, scaleY);

			return Bitmap.createScaledBitmap(bitmapToScale, Math.round(width * scale), Math.round(height * scale), filter);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmapToScale;
	}


	/**
	 * Returns a window of at most maxLength characters from start: "HELLO WORLD" with start 3 and
	 * maxLength 5 gives "LO WO". Text no longer than maxLength is returned whole, and so is any
	 * text for which start makes substring throw.
	 */
	private String getTickerText(String text, int start, int maxLength) {
		if (text.length() > maxLength) {
			try {
				int diff = text.length();
				if ((start + maxLength) < text.length()) {
					diff = start + maxLength;
				}
				return text.substring(start, diff);
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return text;
	}

	/**
	 * With method 0 the start advances one character and wraps, going 0, 1, 2, 0 for "abc"; any
	 * other method leaves it unchanged.
	 */
	private int setStartCharacter(String text, int startChar, int method) {
		//EVERY CHARACTER
		if (method == 0) {
			if (startChar < text.length() - 1) {
				return startChar + 1;
			} else {
				return 0;
			}
		} else {
			return startChar;
		}
	}

	/**
	 * Shrinks the paint's text size one unit at a time until measureText fits desiredWidth and
	 * leaves that size on the paint. It never grows text, so callers restore the base size first
	 * with resetTextPaint.
	 */
	private float resizePaintTextSize(String string, float desiredWidth, Paint paint) {
		boolean done = false;
		float newTextSize = paint.getTextSize();
		while (!done) {
			if (paint.measureText(string) > desiredWidth) {
				newTextSize -= 1;
				paint.setTextSize(newTextSize);
			} else {
				done = true;
			}
		}
		return newTextSize;
	}

	/**
	 * Draws one slot's backing. In outline mode it is a black disc and a ring at 45% of the
	 * background bitmap's width; otherwise the background bitmap tinted with the slot's paint,
	 * plus the chain above it, whose bottom sits 0.0967 of the screen height above the centre,
	 * about 38.7 px on a 400 px face. COMPLICATION_DIGITAL has no case and draws nothing.
	 */
	private void drawCompBackground(Canvas canvas, int item, float posX, float posY) {
		switch (item) {
			case COMPLICATION_DATE:
				if (drawAmbient) {
					canvas.drawCircle(compXCenterArray.get(item), compYCenterArray.get(item), compBgBitmap.getWidth() * 0.45f, backgroundPaint);
					canvas.drawCircle(compXCenterArray.get(item), compYCenterArray.get(item), compBgBitmap.getWidth() * 0.45f, ambientColorTintPaint);
				} else {
					canvas.drawBitmap(compBgBitmap, posX - (compBgBitmap.getWidth() / 2), posY - (compBgBitmap.getHeight() / 2), dateColorFilter);
					canvas.drawBitmap(compChainBitmap, posX - (compChainBitmap.getWidth() / 2), posY - (screenHeight * 0.09670165f) - compChainBitmap.getHeight(), backgroundBitmapPaint);

				}
				break;
			case COMPLICATION_WATCH:
				if (drawAmbient) {
					canvas.drawCircle(compXCenterArray.get(item), compYCenterArray.get(item), compBgBitmap.getWidth() * 0.45f, backgroundPaint);
					canvas.drawCircle(compXCenterArray.get(item), compYCenterArray.get(item), compBgBitmap.getWidth() * 0.45f, ambientColorTintPaint);
				} else {
					canvas.drawBitmap(compBgBitmap, posX - (compBgBitmap.getWidth() / 2), posY - (compBgBitmap.getHeight() / 2), watchColorFilter);
					canvas.drawBitmap(compChainBitmap, posX - (compChainBitmap.getWidth() / 2), posY - (screenHeight * 0.09670165f) - compChainBitmap.getHeight(), backgroundBitmapPaint);
				}
				break;
			case COMPLICATION_PHONE:
				if (drawAmbient) {
					canvas.drawCircle(compXCenterArray.get(item), compYCenterArray.get(item), compBgBitmap.getWidth() * 0.45f, backgroundPaint);
					canvas.drawCircle(compXCenterArray.get(item), compYCenterArray.get(item), compBgBitmap.getWidth() * 0.45f, ambientColorTintPaint);
				} else {
					canvas.drawBitmap(compBgBitmap, posX - (compBgBitmap.getWidth() / 2), posY - (compBgBitmap.getHeight() / 2), phoneColorFilter);
					canvas.drawBitmap(compChainBitmap, posX - (compChainBitmap.getWidth() / 2), posY - (screenHeight * 0.09670165f) - compChainBitmap.getHeight(), backgroundBitmapPaint);
				}
				break;
			case COMPLICATION_WEATHER:
				if (drawAmbient) {
					canvas.drawCircle(compXCenterArray.get(item), compYCenterArray.get(item), compBgBitmap.getWidth() * 0.45f, backgroundPaint);
					canvas.drawCircle(compXCenterArray.get(item), compYCenterArray.get(item), compBgBitmap.getWidth() * 0.45f, ambientColorTintPaint);
				} else {
					canvas.drawBitmap(compBgBitmap, posX - (compBgBitmap.getWidth() / 2), posY - (compBgBitmap.getHeight() / 2), weatherColorFilter);
					canvas.drawBitmap(compChainBitmap, posX - (compChainBitmap.getWidth() / 2), posY - (screenHeight * 0.09670165f) - compChainBitmap.getHeight(), backgroundBitmapPaint);
				}
				break;
			case COMPLICATION_STEP:
				if (drawAmbient) {
					canvas.drawCircle(compXCenterArray.get(item), compYCenterArray.get(item), compBgBitmap.getWidth() * 0.45f, backgroundPaint);
					canvas.drawCircle(compXCenterArray.get(item), compYCenterArray.get(item), compBgBitmap.getWidth() * 0.45f, ambientColorTintPaint);
				} else {
					canvas.drawBitmap(compBgBitmap, posX - (compBgBitmap.getWidth() / 2), posY - (compBgBitmap.getHeight() / 2), stepColorFilter);
					canvas.drawBitmap(compChainBitmap, posX - (compChainBitmap.getWidth() / 2), posY - (screenHeight * 0.09670165f) - compChainBitmap.getHeight(), backgroundBitmapPaint);
				}
				break;
		}

	}

	/**
	 * Draws one slot by id. Text is fitted to 80% of the slot width, about 66 px on a 400 px face.
	 * Built-in content is drawn unless the slot's third-party flag is set, in which case the
	 * stored data string goes to drawThirdPartyComp; a disabled built-in slot draws nothing.
	 */
	private void drawComplications(int item, Canvas canvas) {
		float maxWidth = compWidthArray.get(item) * 0.8f;
		float centerHeight = compHeightArray.get(item);

		float compCenterX = compXCenterArray.get(item);
		float compCenterY = compYCenterArray.get(item);

		String batteryPercent;

		switch (item) {
			case COMPLICATION_DIGITAL:
				// The digital slot has no third-party branch, so with its flag set it draws
				// nothing.
				if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
					if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
						// One timestamp feeds both the calendar and date, so every field comes
						// from the same instant.
						long now = System.currentTimeMillis();
						digitalCalendar.setTimeInMillis(now);

						date.setTime(now);
						int hour = 12;

						String minuteNumber = formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
						String secondNumber = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
						String hourNumber;

						if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
							hourNumber = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
						} else {
							// Calendar.HOUR runs 0 to 11, so 0 is shown as 12; single-digit hours
							// stay unpadded and use one glyph.
							hour = digitalCalendar.get(Calendar.HOUR);

							if (hour == 0) {
								hour = 12;
							}

							hourNumber = String.valueOf(hour);
						}
						// Seconds are left out in ambient mode and on widgets, which are not
						// redrawn every second.
						if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
							canvas.drawText(secondNumber, compCenterX - (screenWidth * 0.36806595f), compCenterY, digitalSecondsPaint);
						}

						if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
							canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), compCenterX + (screenWidth * 0.37856072f), compCenterY - (screenHeight * 0.06746627f), digitalAmPmPaint);
						}

						// Character.getNumericValue turns each digit character into its glyph key,
						// 0 to 9.
						int minuteNumber0 = Character.getNumericValue(minuteNumber.charAt(0));
						int minuteNumber1 = Character.getNumericValue(minuteNumber.charAt(1));

						float minuteNumbersWidth = numbersBackArray.get(minuteNumber0).getWidth() + numbersBackArray.get(minuteNumber1).getWidth();

						int hourNumber0 = 0;
						int hourNumber1 = 0;
						float hourNumbersWidth = 0;
						// For a two-digit hour, hourNumber0 holds the ones digit and hourNumber1
						// the tens: "10" gives hourNumber1 1 and hourNumber0 0. A one-digit hour
						// uses only hourNumber1.
						if (hourNumber.length() == 2) {
							hourNumber0 = Character.getNumericValue(hourNumber.charAt(1));
							hourNumber1 = Character.getNumericValue(hourNumber.charAt(0));

							hourNumbersWidth = numbersBackArray.get(hourNumber1).getWidth() + numbersBackArray.get(hourNumber0).getWidth();
						} else {
							hourNumber1 = Character.getNumericValue(hourNumber.charAt(0));
							hourNumbersWidth = numbersBackArray.get(hourNumber1).getWidth();
						}

						float numbersPosX = 0;

						// numbersPosX is the colon's centre, moved by half the width difference so
						// the whole time stays centred. With hours 60 px and minutes 80 px wide
						// the colon sits 10 px left of the slot centre, leaving 70 px plus half
						// the colon on each side.
						if (hourNumbersWidth > minuteNumbersWidth) {
							numbersPosX = compCenterX + ((hourNumbersWidth - minuteNumbersWidth) / 2);
						} else {
							numbersPosX = compCenterX - ((minuteNumbersWidth - hourNumbersWidth) / 2);
						}

						float numbersPosY = compCenterY;

						// Outline mode draws only the ambient glyph layer, all tinted with the
						// ambient paint.
						if (drawAmbient) {
							if (hourNumber.length() == 2) {
								canvas.drawBitmap(numbersAmbientArray.get(hourNumber0), numbersPosX - (numbersAmbientArray.get(10).getWidth() / 2) - numbersAmbientArray.get(hourNumber0).getWidth(), numbersPosY - (numbersAmbientArray.get(hourNumber0).getHeight() / 2), ambientColorTintPaint);
								canvas.drawBitmap(numbersAmbientArray.get(hourNumber1), numbersPosX - (numbersAmbientArray.get(10).getWidth() / 2) - numbersAmbientArray.get(hourNumber0).getWidth() - numbersAmbientArray.get(hourNumber1).getWidth(), numbersPosY - (numbersAmbientArray.get(hourNumber1).getHeight() / 2), ambientColorTintPaint);
							} else {
								canvas.drawBitmap(numbersAmbientArray.get(hourNumber1), numbersPosX - (numbersAmbientArray.get(10).getWidth() / 2) - numbersAmbientArray.get(hourNumber1).getWidth(), numbersPosY - (numbersAmbientArray.get(hourNumber1).getHeight() / 2), ambientColorTintPaint);
							}
							canvas.drawBitmap(numbersAmbientArray.get(10), numbersPosX - (numbersAmbientArray.get(10).getWidth() / 2), numbersPosY - (numbersAmbientArray.get(10).getHeight() / 2), ambientColorTintPaint);
							canvas.drawBitmap(numbersAmbientArray.get(minuteNumber0), numbersPosX + (numbersAmbientArray.get(10).getWidth() / 2), numbersPosY - (numbersAmbientArray.get(minuteNumber0).getHeight() / 2), ambientColorTintPaint);
							canvas.drawBitmap(numbersAmbientArray.get(minuteNumber1), numbersPosX + (numbersAmbientArray.get(10).getWidth() / 2) + numbersColor1Array.get(minuteNumber0).getWidth(), numbersPosY - (numbersAmbientArray.get(minuteNumber1).getHeight() / 2), ambientColorTintPaint);
						} else {


							// Each glyph is four stacked layers: back and top with
							// digitalHourPaint, color1 with the highlight tint and color2 with the
							// second highlight tint. The ones digit sits directly left of the
							// colon and the tens digit left of that.
							if (hourNumber.length() == 2) {
								canvas.drawBitmap(numbersBackArray.get(hourNumber0), numbersPosX - (numbersBackArray.get(10).getWidth() / 2) - numbersColor1Array.get(hourNumber0).getWidth(), numbersPosY - (numbersBackArray.get(hourNumber0).getHeight() / 2), digitalHourPaint);
								canvas.drawBitmap(numbersColor1Array.get(hourNumber0), numbersPosX - (numbersBackArray.get(10).getWidth() / 2) - numbersColor1Array.get(hourNumber0).getWidth(), numbersPosY - (numbersColor1Array.get(hourNumber0).getHeight() / 2), colorHighlightTintBitmapPaint);
								canvas.drawBitmap(numbersColor2Array.get(hourNumber0), numbersPosX - (numbersBackArray.get(10).getWidth() / 2) - numbersColor2Array.get(hourNumber0).getWidth(), numbersPosY - (numbersColor2Array.get(hourNumber0).getHeight() / 2), colorHighlight1TintBitmapPaint);
								canvas.drawBitmap(numbersTopArray.get(hourNumber0), numbersPosX - (numbersBackArray.get(10).getWidth() / 2) - numbersTopArray.get(hourNumber0).getWidth(), numbersPosY - (numbersTopArray.get(hourNumber0).getHeight() / 2), digitalHourPaint);

								canvas.drawBitmap(numbersBackArray.get(hourNumber1), numbersPosX - (numbersBackArray.get(10).getWidth() / 2) - numbersBackArray.get(hourNumber0).getWidth() - numbersBackArray.get(hourNumber1).getWidth(), numbersPosY - (numbersBackArray.get(hourNumber1).getHeight() / 2), digitalHourPaint);
								canvas.drawBitmap(numbersColor1Array.get(hourNumber1), numbersPosX - (numbersColor1Array.get(10).getWidth() / 2) - numbersColor1Array.get(hourNumber0).getWidth() - numbersColor1Array.get(hourNumber1).getWidth(), numbersPosY - (numbersColor1Array.get(hourNumber1).getHeight() / 2), colorHighlightTintBitmapPaint);
								canvas.drawBitmap(numbersColor2Array.get(hourNumber1), numbersPosX - (numbersColor2Array.get(10).getWidth() / 2) - numbersColor2Array.get(hourNumber0).getWidth() - numbersColor2Array.get(hourNumber1).getWidth(), numbersPosY - (numbersColor2Array.get(hourNumber1).getHeight() / 2), colorHighlight1TintBitmapPaint);
								canvas.drawBitmap(numbersTopArray.get(hourNumber1), numbersPosX - (numbersTopArray.get(10).getWidth() / 2) - numbersTopArray.get(hourNumber0).getWidth() - numbersTopArray.get(hourNumber1).getWidth(), numbersPosY - (numbersTopArray.get(hourNumber1).getHeight() / 2), digitalHourPaint);
							} else {
								canvas.drawBitmap(numbersBackArray.get(hourNumber1), numbersPosX - (numbersBackArray.get(10).getWidth() / 2) - numbersBackArray.get(hourNumber1).getWidth(), numbersPosY - (numbersBackArray.get(hourNumber1).getHeight() / 2), digitalHourPaint);
								canvas.drawBitmap(numbersColor1Array.get(hourNumber1), numbersPosX - (numbersColor1Array.get(10).getWidth() / 2) - numbersColor1Array.get(hourNumber1).getWidth(), numbersPosY - (numbersColor1Array.get(hourNumber1).getHeight() / 2), colorHighlightTintBitmapPaint);
								canvas.drawBitmap(numbersColor2Array.get(hourNumber1), numbersPosX - (numbersColor2Array.get(10).getWidth() / 2) - numbersColor2Array.get(hourNumber1).getWidth(), numbersPosY - (numbersColor2Array.get(hourNumber1).getHeight() / 2), colorHighlight1TintBitmapPaint);
								canvas.drawBitmap(numbersTopArray.get(hourNumber1), numbersPosX - (numbersTopArray.get(10).getWidth() / 2) - numbersTopArray.get(hourNumber1).getWidth(), numbersPosY - (numbersTopArray.get(hourNumber1).getHeight() / 2), digitalHourPaint);
							}
							canvas.drawBitmap(numbersBackArray.get(10), numbersPosX - (numbersBackArray.get(10).getWidth() / 2), numbersPosY - (numbersBackArray.get(10).getHeight() / 2), digitalHourPaint);
							canvas.drawBitmap(numbersColor1Array.get(10), numbersPosX - (numbersColor1Array.get(10).getWidth() / 2), numbersPosY - (numbersColor1Array.get(10).getHeight() / 2), colorHighlightTintBitmapPaint);
							canvas.drawBitmap(numbersColor2Array.get(10), numbersPosX - (numbersColor2Array.get(10).getWidth() / 2), numbersPosY - (numbersColor2Array.get(10).getHeight() / 2), colorHighlight1TintBitmapPaint);
							canvas.drawBitmap(numbersTopArray.get(10), numbersPosX - (numbersTopArray.get(10).getWidth() / 2), numbersPosY - (numbersTopArray.get(10).getHeight() / 2), digitalHourPaint);


							// Minutes go right of the colon: the tens digit against it and the
							// ones digit after the tens digit's width.
							canvas.drawBitmap(numbersBackArray.get(minuteNumber0), numbersPosX + (numbersBackArray.get(10).getWidth() / 2), numbersPosY - (numbersBackArray.get(minuteNumber0).getHeight() / 2), digitalHourPaint);
							canvas.drawBitmap(numbersColor1Array.get(minuteNumber0), numbersPosX + (numbersColor1Array.get(10).getWidth() / 2), numbersPosY - (numbersColor1Array.get(minuteNumber0).getHeight() / 2), colorHighlightTintBitmapPaint);
							canvas.drawBitmap(numbersColor2Array.get(minuteNumber0), numbersPosX + (numbersColor2Array.get(10).getWidth() / 2), numbersPosY - (numbersColor2Array.get(minuteNumber0).getHeight() / 2), colorHighlight1TintBitmapPaint);
							canvas.drawBitmap(numbersTopArray.get(minuteNumber0), numbersPosX + (numbersTopArray.get(10).getWidth() / 2), numbersPosY - (numbersTopArray.get(minuteNumber0).getHeight() / 2), digitalHourPaint);

							canvas.drawBitmap(numbersBackArray.get(minuteNumber1), numbersPosX + (numbersBackArray.get(10).getWidth() / 2) + numbersBackArray.get(minuteNumber0).getWidth(), numbersPosY - (numbersBackArray.get(minuteNumber1).getHeight() / 2), digitalHourPaint);
							canvas.drawBitmap(numbersColor1Array.get(minuteNumber1), numbersPosX + (numbersColor1Array.get(10).getWidth() / 2) + numbersColor1Array.get(minuteNumber0).getWidth(), numbersPosY - (numbersColor1Array.get(minuteNumber1).getHeight() / 2), colorHighlightTintBitmapPaint);
							canvas.drawBitmap(numbersColor2Array.get(minuteNumber1), numbersPosX + (numbersColor2Array.get(10).getWidth() / 2) + numbersColor2Array.get(minuteNumber0).getWidth(), numbersPosY - (numbersColor2Array.get(minuteNumber1).getHeight() / 2), colorHighlight1TintBitmapPaint);
							canvas.drawBitmap(numbersTopArray.get(minuteNumber1), numbersPosX + (numbersTopArray.get(10).getWidth() / 2) + numbersTopArray.get(minuteNumber0).getWidth(), numbersPosY - (numbersTopArray.get(minuteNumber1).getHeight() / 2), digitalHourPaint);

						}

					}
				}
				break;
			case COMPLICATION_DATE:
				if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
					if (sharedPrefs.getBoolean("isDateSwitch", true)) {
						// The backing is drawn before the text so the text sits on top of it.
						drawCompBackground(canvas, item, compCenterX, compCenterY);
						setDateStrings();
						// A change in either line resets the shared date paint to its base size
						// before fitting, because resizePaintTextSize can only shrink.
						if (!dateString1.equals(tempDate1) || !dateString2.equals(tempDate2)) {
							resetTextPaint(datePaint, 18);
						}
						// Each changed line shrinks the same paint, so both lines are drawn at
						// whatever size the last fit leaves.
						if (!dateString1.equals(tempDate1)) {
							resizePaintTextSize(dateString1, maxWidth, datePaint);
							tempDate1 = dateString1;
						}
						if (!dateString2.equals(tempDate2)) {
							resizePaintTextSize(dateString2, maxWidth, datePaint);
							tempDate2 = dateString2;
						}
						// Two baselines around the centre: the first 0.3 text sizes above it, the
						// second 0.8 below.
						canvas.drawText(dateString1, compCenterX, compCenterY - (datePaint.getTextSize() * 0.3f), datePaint);
						canvas.drawText(dateString2, compCenterX, compCenterY + (datePaint.getTextSize() * 0.8f), datePaint);
					}
				} else {
					// The stored data is split on underscores into the fields drawThirdPartyComp
					// expects, so an underscore inside a text field splits it into extra fields.
					String[] thirdPartyData = sharedPrefs.getString("COMPLICATION_DATE_DATA", "").split("_");
					drawThirdPartyComp(canvas, item, thirdPartyData, compCenterX, compCenterY);
				}
				break;
			case COMPLICATION_WATCH:
				if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
					if (sharedPrefs.getBoolean("isWatchSwitch", false)) {
						drawCompBackground(canvas, item, compCenterX, compCenterY);
						// Battery text comes from preferences with the percent sign dropped, so
						// "85%" shows as 85; the default is "100%".
						batteryPercent = sharedPrefs.getString("watchBattery", "100%");
						canvas.drawText(batteryPercent.replace("%", ""), compCenterX, compCenterY + (watchBatteryTextPaint.getTextSize() * 0.9f), watchBatteryTextPaint);

						canvas.drawBitmap(watchIconBitmap, compCenterX - (watchIconBitmap.getWidth() / 2), compCenterY - (watchIconBitmap.getHeight() * 1.1f), watchBitmapPaint);
					}
				} else {
					String[] thirdPartyData = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "").split("_");
					drawThirdPartyComp(canvas, item, thirdPartyData, compCenterX, compCenterY);
				}
				break;
			case COMPLICATION_PHONE:
				if (!sharedPrefs.getBoolean("isThirdPartyCompPhone", false)) {
					if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {
						drawCompBackground(canvas, item, compCenterX, compCenterY);
						batteryPercent = sharedPrefs.getString("phoneBattery", "100%");
						canvas.drawText(batteryPercent.replace("%", ""), compCenterX, compCenterY + (phoneBatteryTextPaint.getTextSize() * 0.9f), phoneBatteryTextPaint);

						canvas.drawBitmap(phoneIconBitmap, compCenterX - (phoneIconBitmap.getWidth() / 2), compCenterY - (phoneIconBitmap.getHeight() * 1.1f), phoneBitmapPaint);
					}
				} else {
					String[] thirdPartyData = sharedPrefs.getString("COMPLICATION_PHONE_DATA", "").split("_");
					drawThirdPartyComp(canvas, item, thirdPartyData, compCenterX, compCenterY);
				}
				break;
			case COMPLICATION_WEATHER:
				if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
					if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
						drawCompBackground(canvas, item, compCenterX, compCenterY);

						canvas.drawText(currentTemp, compCenterX, compCenterY + (weatherTextPaint.getTextSize() * 0.9f), weatherTextPaint);

						canvas.drawBitmap(weatherIconBitmap, compCenterX - (weatherIconBitmap.getWidth() / 2), compCenterY - (weatherIconBitmap.getHeight() * 1.1f), weatherBitmapPaint);
					}
				} else {
					String[] thirdPartyData = sharedPrefs.getString("COMPLICATION_WEATHER_DATA", "").split("_");
					drawThirdPartyComp(canvas, item, thirdPartyData, compCenterX, compCenterY);
				}
				break;
			case COMPLICATION_STEP:
				if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
					if (sharedPrefs.getBoolean("isStepSwitch", false)) {
						drawCompBackground(canvas, item, compCenterX, compCenterY);

						stepsTotal = sharedPrefs.getInt("stepsTotal", 0);

						// Formatted with the default locale's grouping, e.g. 12345 as "12,345" in
						// English.
						canvas.drawText(NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal), compCenterX, compCenterY + (stepTextPaint.getTextSize() * 0.9f), stepTextPaint);

						canvas.drawBitmap(stepCounterBitmap, compCenterX - (stepCounterBitmap.getWidth() / 2), compCenterY - (stepCounterBitmap.getHeight() * 1.1f), stepBitmapPaint);
					}
				} else {
					String[] thirdPartyData = sharedPrefs.getString("COMPLICATION_STEP_DATA", "").split("_");
					drawThirdPartyComp(canvas, item, thirdPartyData, compCenterX, compCenterY);
				}
				break;
		}
	}

	/**
	 * Draws a third-party complication from split fields: [0] has-icon flag, [1] long text or an
	 * image type marker, [2] short text, [3] to [5] value, min and max, [6] title-text flag. The
	 * first matching form wins: icon, small image, title text, ranged value, then plain text. With
	 * fewer than 7 fields nothing is drawn, since the long text stays empty and the value stays
	 * -1.
	 */
	private void drawThirdPartyComp(Canvas canvas, int item, String[] thirdPartyData, float compCenterX, float compCenterY) {
		float maxWidth = compWidthArray.get(item) * 0.8f;
		float centerHeight = compHeightArray.get(item);

		String longText = "";
		float rangedValue = -1;
		float rangedValueMin = -1;
		float rangedValueMax = -1;
		String shortText = "";

		Bitmap thirdPartyIcon = null;

		boolean hasIcon = false;
		boolean isTitleText = false;

		if (thirdPartyData.length >= 7) {
			hasIcon = Boolean.parseBoolean(thirdPartyData[0]);
			// the second field holds either the image type marker or the main text
			longText = thirdPartyData[1];
			// Float.parseFloat on the next three fields throws NumberFormatException on
			// non-numeric text, and nothing here catches it.
			shortText = thirdPartyData[2];
			rangedValue = Float.parseFloat(thirdPartyData[3]);
			rangedValueMin = Float.parseFloat(thirdPartyData[4]);
			rangedValueMax = Float.parseFloat(thirdPartyData[5]);
			isTitleText = Boolean.parseBoolean(thirdPartyData[6]);

			// The range and the value are shifted so the range starts at zero. For example, a min of
			// -20 and a max of 80 give a span of 100, and a value of 30 becomes 50. A min of exactly
			// -1 is treated as "no range" and leaves the values as they are.
			if (rangedValueMin != -1) {
				if (rangedValueMin < 0) {
					rangedValueMax += rangedValueMin * -1;
					rangedValue += rangedValueMin * -1;
				} else {
					rangedValueMax -= rangedValueMin;
					rangedValue -= rangedValueMin;
				}
				// A value below the range is clamped to 0.
				if (rangedValue < 0) {
					rangedValue += rangedValue * -1;
				}
			}
		}
		// The icon comes from the slot's PNG file; when it is missing, the two image forms below
		// are skipped.
		if (hasIcon) {
			thirdPartyIcon = getIcon(item);
		}
		if (longText.equals("TYPE-ICON") && thirdPartyIcon != null) {
			drawCompBackground(canvas, item, compCenterX, compCenterY);

			if (thirdPartyIcon != null) {
				// Weather and step icons are drawn at their file size; other slots fit the icon to
				// a square twice the slot height.
				if (item != COMPLICATION_WEATHER && item != COMPLICATION_STEP) {
					thirdPartyIcon = scaleBitmap(thirdPartyIcon, centerHeight * 2, true);
				}

				canvas.drawBitmap(thirdPartyIcon, compCenterX - (thirdPartyIcon.getWidth() / 2), compCenterY - (thirdPartyIcon.getHeight() / 2), compIconPaintArray.get(item));
			}
		} else if (longText.equals("TYPE-SMALL-IMAGE") && thirdPartyIcon != null) {
			drawCompBackground(canvas, item, compCenterX, compCenterY);

			if (thirdPartyIcon != null) {
				float smallImageWidth = compWidthArray.get(item);
				// A short text of "1" makes the small image fill the slot width; otherwise it
				// takes three quarters of it.
				if (shortText.equals("1")) {
					thirdPartyIcon = scaleBitmap(thirdPartyIcon, smallImageWidth, true);
				} else {
					thirdPartyIcon = scaleBitmap(thirdPartyIcon, smallImageWidth * 0.75f, true);
				}
				// The grey paint is used in outline mode or in grayscale always-on display,
				// matching the background rule.
				if (!drawAmbient && (sharedPrefs.getInt("screenMode", 0) != GRAYSCALE_MODE
						|| !sharedPrefs.getBoolean("isAlwaysAmbient", false))) {
					canvas.drawBitmap(thirdPartyIcon, compCenterX - (thirdPartyIcon.getWidth() / 2), compCenterY - (thirdPartyIcon.getHeight() / 2), shortcutPaint);
				} else {
					canvas.drawBitmap(thirdPartyIcon, compCenterX - (thirdPartyIcon.getWidth() / 2), compCenterY - (thirdPartyIcon.getHeight() / 2), shortcutBWPaint);
				}
			}
		} else if (isTitleText) {
			drawCompBackground(canvas, item, compCenterX, compCenterY);

			if (longText.length() >= 1) {
				// Wraps the text into at most three lines of roughly 9 characters each.
				ArrayList<String> longTextArray = setLongText(longText, 9);


				// With an icon only two lines fit below it; without one, up to three are centred
				// on the slot.
				if (thirdPartyIcon != null) {
					thirdPartyIcon = scaleBitmap(thirdPartyIcon, centerHeight, true);
					canvas.drawBitmap(thirdPartyIcon, compCenterX - (thirdPartyIcon.getWidth() / 2), compCenterY - (thirdPartyIcon.getHeight() * 1.2f), compIconPaintArray.get(item));

					if (longTextArray.get(1) != "") {
						resetTextPaint(compLongTextPaintArray.get(item), 15);
						resizePaintTextSize(longTextArray.get(0), maxWidth, compLongTextPaintArray.get(item));
						resizePaintTextSize(longTextArray.get(1), maxWidth, compLongTextPaintArray.get(item));

						canvas.drawText(longTextArray.get(0), compCenterX, compCenterY + (compLongTextPaintArray.get(item).getTextSize() * 0.4f), compLongTextPaintArray.get(item));
						canvas.drawText(longTextArray.get(1), compCenterX, compCenterY + (compLongTextPaintArray.get(item).getTextSize() * 1.4f), compLongTextPaintArray.get(item));
					} else {

						resetTextPaint(compLongTextPaintArray.get(item), 15);
						resizePaintTextSize(longTextArray.get(0), maxWidth, compLongTextPaintArray.get(item));

						canvas.drawText(longTextArray.get(0), compCenterX, compCenterY + (compLongTextPaintArray.get(item).getTextSize() * 0.3f), compLongTextPaintArray.get(item));
					}
				} else {
					if (longTextArray.get(2) != "") {
						resetTextPaint(compLongTextPaintArray.get(item), 15);
						resizePaintTextSize(longTextArray.get(0), maxWidth, compLongTextPaintArray.get(item));
						resizePaintTextSize(longTextArray.get(1), maxWidth, compLongTextPaintArray.get(item));
						resizePaintTextSize(longTextArray.get(2), maxWidth, compLongTextPaintArray.get(item));

						canvas.drawText(longTextArray.get(0), compCenterX, compCenterY - (compLongTextPaintArray.get(item).getTextSize() * 0.5f), compLongTextPaintArray.get(item));
						canvas.drawText(longTextArray.get(1), compCenterX, compCenterY + (compLongTextPaintArray.get(item).getTextSize() * 0.3f), compLongTextPaintArray.get(item));
						canvas.drawText(longTextArray.get(2), compCenterX, compCenterY + (compLongTextPaintArray.get(item).getTextSize() * 1.3f), compLongTextPaintArray.get(item));

					} else if (longTextArray.get(1) != "") {
						resetTextPaint(compLongTextPaintArray.get(item), 15);
						resizePaintTextSize(longTextArray.get(0), maxWidth, compLongTextPaintArray.get(item));
						resizePaintTextSize(longTextArray.get(1), maxWidth, compLongTextPaintArray.get(item));

						canvas.drawText(longTextArray.get(0), compCenterX, compCenterY - (compLongTextPaintArray.get(item).getTextSize() * 0.2f), compLongTextPaintArray.get(item));
						canvas.drawText(longTextArray.get(1), compCenterX, compCenterY + (compLongTextPaintArray.get(item).getTextSize() * 0.9f), compLongTextPaintArray.get(item));
					} else {
						resetTextPaint(compLongTextPaintArray.get(item), 15);
						resizePaintTextSize(longTextArray.get(0), maxWidth, compLongTextPaintArray.get(item));

						canvas.drawText(longTextArray.get(0), compCenterX, compCenterY + (compLongTextPaintArray.get(item).getTextSize() * 0.3f), compLongTextPaintArray.get(item));
					}
				}

			}
		} else if (rangedValue != -1) {
			drawCompBackground(canvas, item, compCenterX, compCenterY);

			float sweep;

			//ON ARC DRAW RANGED VALUE
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The track spans 340 degrees from -80, 10 degrees clockwise of 12 o'clock, and
				// the value arc covers its share: a shifted max of 100 and value of 50 give 340 /
				// 100 * 50 = 170 degrees. The float drawArc overload needs API 21, so older
				// devices show only the text.
				sweep = (340f / rangedValueMax) * rangedValue;

				float radius;
				// The digital slot uses 75% of the slot height; others use 45% of 80% of the
				// width, about 29.7 px on a 400 px face.
				if (item == COMPLICATION_DIGITAL) {
					radius = centerHeight * 0.75f;
				} else {
					radius = maxWidth * 0.45f;
				}

				// Outline mode shows only the value arc, without the track.
				if (!drawAmbient) {
					canvas.drawArc(compCenterX - radius, compCenterY - radius, compCenterX + radius, compCenterY + radius, -80, 340, false, compRangedValue1Paint);
				}
				canvas.drawArc(compCenterX - radius, compCenterY - radius, compCenterX + radius, compCenterY + radius, -80, sweep, false, compRangedValue2Paint);
			}

			if (hasIcon) {
				thirdPartyIcon = getIcon(item);
			}
			if (thirdPartyIcon != null) {
				thirdPartyIcon = scaleBitmap(thirdPartyIcon, centerHeight * 0.8f, true);

				// The text is fitted to 60% of the 80% width so it stays inside the arc.
				resetTextPaint(compRangePaintArray.get(item), 15);
				resizePaintTextSize(longText, maxWidth * 0.6f, compRangePaintArray.get(item));

				canvas.drawBitmap(thirdPartyIcon, compCenterX - (thirdPartyIcon.getWidth() / 2), compCenterY - (thirdPartyIcon.getHeight() * 1.0f), compIconPaintArray.get(item));
				canvas.drawText(longText, compCenterX, compCenterY + (compRangePaintArray.get(item).getTextSize() * 1.0f), compRangePaintArray.get(item));
			} else {
				resetTextPaint(compRangePaintArray.get(item), 15);
				resizePaintTextSize(longText, maxWidth * 0.6f, compRangePaintArray.get(item));

				canvas.drawText(longText, compCenterX, compCenterY - (compRangePaintArray.get(item).getTextSize() * 0.3f), compRangePaintArray.get(item));

				resetTextPaint(compRangePaintArray.get(item), 15);
				resizePaintTextSize(shortText, maxWidth * 0.6f, compRangePaintArray.get(item));

				canvas.drawText(shortText, compCenterX, compCenterY + (compRangePaintArray.get(item).getTextSize() * 0.9f), compRangePaintArray.get(item));
			}
		} else if (longText.length() >= 1) {
			// Plain text: with an icon the long text goes below it; without one, long and short
			// texts share one paint, so the short text is fitted after the long one and both are
			// drawn at the final size.
			drawCompBackground(canvas, item, compCenterX, compCenterY);
			if (hasIcon) {
				thirdPartyIcon = getIcon(item);
			}
			if (thirdPartyIcon != null) {

				thirdPartyIcon = scaleBitmap(thirdPartyIcon, centerHeight, true);

				resetTextPaint(compShortTextPaintArray.get(item), 15);
				resizePaintTextSize(longText, maxWidth, compShortTextPaintArray.get(item));

				canvas.drawBitmap(thirdPartyIcon, compCenterX - (thirdPartyIcon.getWidth() / 2), compCenterY - (thirdPartyIcon.getHeight() * 1.0f), compIconPaintArray.get(item));
				canvas.drawText(longText, compCenterX, compCenterY + (compShortTextPaintArray.get(item).getTextSize() * 1.0f), compShortTextPaintArray.get(item));
			} else {
				resetTextPaint(compShortTextPaintArray.get(item), 15);
				resizePaintTextSize(longText, maxWidth, compShortTextPaintArray.get(item));
				resizePaintTextSize(shortText, maxWidth, compShortTextPaintArray.get(item));

				canvas.drawText(longText, compCenterX, compCenterY - (compShortTextPaintArray.get(item).getTextSize() * 0.3f), compShortTextPaintArray.get(item));
				canvas.drawText(shortText, compCenterX, compCenterY + (compShortTextPaintArray.get(item).getTextSize() * 0.9f), compShortTextPaintArray.get(item));
			}
		}
	}

	/**
	 * Greedy word wrap into exactly three lines, with empty strings for unused ones; empty input
	 * returns an empty list. A word joins the line while line length plus word length stays within
	 * maxBlockWords, the joining space not counted: with 9, "Go to the gym now" gives "Go to the",
	 * "gym now" and "". After the first word that does not fit, the rest wait for the next line,
	 * and words beyond three lines are dropped.
	 */
	private ArrayList<String> setLongText(String longText, int maxBlockWords) {
		ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(longText.split(" ")));
		ArrayList<String> stringArray = new ArrayList<>();
		if (longText.length() >= 1) {
			for (int j = 0; j < 3; j++) {
				StringBuilder stringBuilder = new StringBuilder();
				ArrayList<Integer> removeIntegerArray = new ArrayList<>();
				if (arrayList.size() >= 1) {
					boolean stringFin = true;
					for (int i = 0; i < arrayList.size(); i++) {
						if (stringBuilder.length() == 0) {
							stringBuilder.append(arrayList.get(i));
							removeIntegerArray.add(i);
						} else {
							if (stringBuilder.length() + arrayList.get(i).length() <= maxBlockWords && stringFin) {
								stringBuilder.append(" ");
								stringBuilder.append(arrayList.get(i));
								removeIntegerArray.add(i);
							} else {
								stringFin = false;
							}
						}
					}
					if (removeIntegerArray.size() >= 1) {
						Collections.reverse(removeIntegerArray);
						// Indexes are removed from the highest down so the lower ones stay valid;
						// k is an int, so remove(int index) is the overload called.
						for (int k : removeIntegerArray) {
							arrayList.remove(k);
						}
					}
				}
				if (stringBuilder.length() >= 1) {
					stringArray.add(stringBuilder.toString());
				} else {
					stringArray.add("");

				}
			}
		}
		return stringArray;
	}

	/**
	 * Slots are drawn whenever the display is interactive, and in ambient mode only when
	 * isDrawCompsSwitch is on.
	 */
	private boolean drawComps() {
		return (!sharedPrefs.getBoolean("inAmbientMode", false)) || sharedPrefs.getBoolean("isDrawCompsSwitch", true);
	}

	/**
	 * Draws the date, watch, phone, weather and step slots in that order; where they overlap,
	 * later slots paint over earlier ones.
	 */
	private void drawDigital(Canvas canvas) {
		drawComplications(COMPLICATION_DATE, canvas);
		drawComplications(COMPLICATION_WATCH, canvas);
		drawComplications(COMPLICATION_PHONE, canvas);
		drawComplications(COMPLICATION_WEATHER, canvas);
		drawComplications(COMPLICATION_STEP, canvas);
	}

	private void drawNumbers(Canvas canvas) {
	}


	/**
	 * Returns the lesser value, num1 on a tie.
	 */
	private int smaller(int num1, int num2) {
		if (num1 > num2) {
			return num2;
		}
		return num1;
	}

	/**
	 * Recycles the decoded artwork so its memory can be freed; recycled bitmaps cannot be drawn
	 * again, so scaleAllImages must reload them before the next frame. The digit arrays,
	 * palletBitmap, canvasMaskBitmap and widgetBitmap are left alone.
	 */
	public void recycleAllBitmaps() {
		Log.d(TAG, "recycleAllBitmaps()");
		recycleBitmap(backgroundBitmap);
		recycleBitmap(backgroundTopBitmap);
		recycleBitmap(backgroundSnowBitmap);
		recycleBitmap(backgroundAmbientBitmap);
		recycleBitmap(backgroundGlassBitmap);

		recycleBitmap(snowFlakeBitmap);

		recycleBitmap(compBgBitmap);
		recycleBitmap(compChainBitmap);

		recycleBitmap(emptyWatch);

		recycleBitmap(watchIconBitmap);
		recycleBitmap(phoneIconBitmap);
		recycleBitmap(weatherIconBitmap);
		recycleBitmap(stepCounterBitmap);
	}

	private void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * For non-widget instances it registers or unregisters the time-zone receiver, and it rebuilds
	 * the formats when becoming visible. isWatchfaceReady is set to true in both cases.
	 */
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			if (!isWidget) {
				registerReceiver();
			}

			initFormats();
		} else {
			if (!isWidget) {
				unregisterReceiver();
			}
		}
		isWatchfaceReady = true;
	}

	/**
	 * Both formats are bound to digitalCalendar so they format in the digital zone;
	 * digitalCalendar must already exist, as it does after setupEverything.
	 */
	private void initFormats() {
		dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		dayOfWeekFormat.setCalendar(digitalCalendar);
		dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
		dateFormat.setCalendar(digitalCalendar);
	}

}
