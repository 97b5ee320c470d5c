package com.belsania.multichef.common;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d+)?");

    /**
     * The number in a price text, e.g. 4.99 from "$4.99" and 129.0 from "129,00 руб."; spaces
     * between digits are ignored. 0 when the text holds no number.
     */
    public static Float getFloatFromString(String text) {
        Matcher matcher = NUMBER.matcher(text.replaceAll("[\\s\\u00a0]", ""));
        if (!matcher.find()) {
            return 0f;
        }
        return Float.parseFloat(matcher.group().replace(',', '.'));
    }

    /**
     * Now, in UTC, as the server's date texts.
     */
    public static String getCurrentDateTime() {
        return getDateTimeFormat().format(new Date());
    }

    /**
     * "5 minutes ago" and the like for a date text; the text itself when it can't be read.
     */
    public static CharSequence getRelativeTimeSpanString(String dateTime) {
        try {
            long time = getDateTimeFormat().parse(dateTime).getTime();
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
        } catch (ParseException e) {
            return dateTime;
        }
    }

    private static SimpleDateFormat getDateTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
