/*
 * Checks the two OpenWeather helpers as pure functions: a table of condition codes against the
 * glyph numbers they map to, and word capitalization on a few strings.
 */
package com.peltera.watchface.christmassnow;

import static org.junit.Assert.assertEquals;

import com.peltera.watchface.christmassnow.weather.OpenWeather.ConvertCondition;
import com.peltera.watchface.christmassnow.weather.OpenWeather.StringFormater;

import org.junit.Test;

public class OpenWeatherTest {

    @Test
    public void conditionRangesMapToGlyphs() {
        // Each pair is a condition code and the glyph expected for it. Most ranges are tested at
        // both ends, so 200 and 232 both give 4, and the codes just outside them, 199 and 233,
        // fall back to 3200.
        int[][] codeToGlyph = {
                {200, 4}, {232, 4}, {300, 9}, {321, 9}, {500, 11}, {502, 12}, {504, 12}, {511, 10},
                {521, 11}, {522, 12}, {531, 12}, {600, 14}, {601, 16}, {602, 41}, {611, 8}, {615, 5},
                {620, 5}, {622, 10}, {701, 15}, {771, 15}, {781, 2}, {800, 32}, {801, 44}, {804, 44},
                {900, 2}, {903, 25}, {904, 36}, {905, 24}, {906, 17}, {951, 44}, {952, 20}, {955, 20},
                {956, 24}, {959, 24}, {960, 37}, {962, 2},
                // Codes outside every range keep the default glyph.
                {-1, 3200}, {0, 3200}, {199, 3200}, {233, 3200}, {532, 3200}, {599, 3200}, {805, 3200}, {963, 3200}};
        for (int[] pair : codeToGlyph) {
            // The message carries the code, so a failing row names the code it failed on rather
            // than only the two glyph numbers.
            assertEquals("code " + pair[0], pair[1], ConvertCondition.ConvertConditionResult(pair[0]));
        }
    }

    @Test
    public void capitalizeEachWord() {
        assertEquals("Light Rain", StringFormater.capitalize("light RAIN"));
        assertEquals("Snow", StringFormater.capitalize("sNOW"));
        assertEquals("", StringFormater.capitalize(""));
        assertEquals("", StringFormater.capitalize(" leading space"));
    }
}
