package com.peltera.watchface.christmassnow.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.christmassnow.weather.OpenWeather.ConvertCondition;

public class WeatherIcons {

    /**
     * The icon for an OpenWeather condition code (-1 when there is none). Each glyph index that
     * ConvertCondition gives has a drawable named weather_INDEX.
     */
    public static Bitmap getWeatherIcon(int condition, Context context) {
        // Example: condition 803 gives weather_44, and -1 gives weather_3200.
        int glyph = ConvertCondition.ConvertConditionResult(condition);
        // Looked up by name at run time, so each glyph needs a drawable with exactly that name.
        int id = context.getResources().getIdentifier("weather_" + glyph, "drawable", context.getPackageName());
        return BitmapFactory.decodeResource(context.getResources(), id);
    }
}
