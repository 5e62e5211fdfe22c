/*
 * Title-cases space-separated words, upper-casing each first character and lower-casing the rest,
 * so "light RAIN" becomes "Light Rain".
 */
package com.peltera.watchface.christmassnow.weather.OpenWeather;

public class StringFormater {
    public static String capitalize(String s) {
        String[] arr = s.split(" ");
        StringBuilder sb = new StringBuilder();
        // An empty first word, from empty input or a leading space, gives an empty result.
        if (arr[0].length() > 0) {
            sb.append(Character.toUpperCase(arr[0].charAt(0)))
                    .append(arr[0].subSequence(1, arr[0].length()).toString().toLowerCase());
            for (int i = 1; i < arr.length; i++) {
                sb.append(" ");
                sb.append(Character.toUpperCase(arr[i].charAt(0)))
                        .append(arr[i].subSequence(1, arr[i].length()).toString().toLowerCase());
            }
        }
        return sb.toString();
    }
}
