/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.common.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    public static Date now() {
        return new Date();
    }

    public static Date plus(Date date, long amount, TimeUnit unit) {
        return new Date(date.getTime() + unit.toMillis(amount));
    }

    public static Date minus(Date date, long amount, TimeUnit unit) {
        return new Date(date.getTime() - unit.toMillis(amount));
    }

    public static boolean isBefore(Date date, Date other) {
        return date.before(other);
    }

    /** Whole seconds from start to end; a null start counts as the epoch. */
    public static long secondsBetween(Date start, Date end) {
        return (end.getTime() - (start == null ? 0 : start.getTime())) / 1000;
    }
}
