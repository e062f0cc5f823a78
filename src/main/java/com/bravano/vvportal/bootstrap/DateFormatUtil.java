package com.bravano.vvportal.bootstrap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormatUtil {

    private DateFormatUtil() {
    }

    /** A new "yyyy-MM-dd" format on each call, since SimpleDateFormat is not thread-safe. */
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }
}
