package com.peltera.watchface.christmassnow.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Today's date as the face shows it, in the default locale and time zone. With two lines the day
 * of the week is on the first and the date on the second; with one line both share the first and
 * the second is null. Date format 0 puts the month first, any other value the day.
 */
public class DateFormatter {
    private final int dateLines;
    private final int dateFormat;
    private final boolean isAbrev;

    public DateFormatter(int dateLines, int dateFormat, boolean isAbrev) {
        this.dateLines = dateLines;
        this.dateFormat = dateFormat;
        this.isAbrev = isAbrev;
    }

    public String[] getDateStringArray() {
        Date now = new Date();
        String month = isAbrev ? "MMM" : "MMMM";
        String day = format(isAbrev ? "EEE" : "EEEE", now);
        // The month-first pattern reads "MMM d" and the day-first one "d MMM", or with "MMMM" when
        // names are not abbreviated.
        String date = format(dateFormat == 0 ? month + " d" : "d " + month, now);
        // Any dateLines value other than 2 gives the one-line form.
        if (dateLines == 2) {
            return new String[]{day, date};
        }
        return new String[]{day + " " + date, null};
    }

    private String format(String pattern, Date date) {
        // The default locale is read on every call, so a changed default applies from the next
        // call.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
