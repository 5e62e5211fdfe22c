package com.peltera.watchface.christmassnow.watchface;

public class ConverterUtil {

    /**
     * Rounded to the nearest degree: 50°F gives 10°C and 0°F gives -18°C.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        // The product is taken in int and the divide in float, so nothing is truncated before
        // rounding.
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
