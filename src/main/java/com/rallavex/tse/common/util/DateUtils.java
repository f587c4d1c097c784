package com.rallavex.tse.common.util;

import java.util.Date;

/**
 * Date comparisons.
 */
public class DateUtils {

    /**
     * True when date lies strictly before other.
     */
    public static boolean isBefore(Date date, Date other) {
        return date.before(other);
    }
}
