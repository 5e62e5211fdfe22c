package com.peltera.watchface.christmassnow.weather.OpenWeather;

public class ConvertCondition {

    /**
     * Maps an OpenWeather condition code to a glyph index in the weather icon font. Ranges are
     * checked in order and never overlap, so the first match wins.
     */
    public static int ConvertConditionResult(int condition){
        // Any code not matched below, such as 0, a negative value or a gap like 533 to 599, falls
        // through and returns 3200 unchanged.
        int conditionFont = 3200;

        //Thunderstorm
        if (condition >= 200 && condition <= 232) {
            conditionFont = 4; //Rain and Thunder
        }

        //Drizzle
        else if (condition >= 300 && condition <= 321) {
            conditionFont = 9; //Shower rain
        }

        //Rain
        else if (condition >= 500 && condition <= 501) {
            conditionFont = 11; //rain
        } else if (condition >= 502 && condition <= 504) {
            conditionFont = 12; //Heavy Rain
        } else if (condition == 511) {
            conditionFont = 10; //Freezing rain
        } else if (condition >= 520 && condition <= 521) {
            // Shower rain 520 and 521 share glyph 11 with plain rain 500 and 501, and heavy
            // showers share 12 with heavy rain.
            conditionFont = 11; //Shower rain
        } else if (condition >= 522 && condition <= 531) {
            conditionFont = 12; //Heavy rain
        }

        //Snow
        else if (condition == 600) {
            conditionFont = 14; //Light snow
        } else if (condition == 601) {
            conditionFont = 16; //snow
        } else if (condition == 602) {
            conditionFont = 41; //Heavy snow
        } else if (condition >= 611 && condition <= 612) {
            conditionFont = 8; //sleet
        } else if (condition >= 615 && condition <= 620) {
            conditionFont = 5; //Rain and snow
        } else if (condition >= 621 && condition <= 622) {
            // Glyph 10 is also used for freezing rain 511, so these codes draw the same icon.
            conditionFont = 10; //Shower snow
        }

        //Atmosphere
        else if (condition >= 701 && condition <= 771) {
            conditionFont = 15; //fog
        } else if (condition == 781) {
            // Glyph 2 is reused for 781, 900 to 902, 961 and 962, so all severe codes look alike.
            conditionFont = 2; //Severe icon
        }

        //Clear
        else if (condition == 800) {
            conditionFont = 32; //Clear sky
        }

        //Clouds
        else if (condition >= 801 && condition <= 804) {
            // All cloud codes from 801 to 804 map to glyph 44, which calm 951 also uses.
            conditionFont = 44; //broken clouds
        }

        //Extreme
        else if (condition >= 900 && condition <= 902) {
            conditionFont = 2; //Tornado, tropical storm, hurricane
        } else if (condition == 903) {
            conditionFont = 25; //Cold
        } else if (condition == 904) {
            conditionFont = 36; //Hot
        } else if (condition == 905) {
            conditionFont = 24; //Windy
        } else if (condition == 906) {
            conditionFont = 17; //Hail
        }

        //Additional
        else if (condition == 951) {
            conditionFont = 44; //calm
        } else if (condition >= 952 && condition <= 955) {
            conditionFont = 20; //light breeze
        } else if (condition == 956) {
            conditionFont = 24; //Fresh breeze
        } else if (condition >= 957 && condition <= 959) {
            conditionFont = 24; //Strong breeze
        } else if (condition == 960) {
            conditionFont = 37; //Thunder wind
        } else if (condition == 961 || condition == 962) {
            conditionFont = 2; //Severe icon
        }

        return conditionFont;
    }
}
