package com.rallavex.tse.common.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The text forms a period is written in, in the system default time zone.
 */
public class DateFormatUtil {

    public enum Format {
        YYYYMMDD_HHMMSS("yyyy-MM-dd HH:mm:ss", "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"),
        YYYY_MM_DD("yyyy-MM-dd", "\\d{4}-\\d{2}-\\d{2}"),
        YYYY_MM("yyyy-MM", "\\d{4}-\\d{2}"),
        YYYYMMDD("yyyyMMdd", "\\d{8}"),
        YYYYMMDDHH("yyyyMMddHH", "\\d{10}");

        private final String pattern;

        private final Pattern regex;

        private final DateTimeFormatter formatter;

        /**
         * Fields the pattern lacks are parsed as the start of the month, day or hour.
         */
        private final DateTimeFormatter parser;

        Format(String pattern, String regex) {
            this.pattern = pattern;
            this.regex = Pattern.compile(regex);
            this.formatter = DateTimeFormatter.ofPattern(pattern);
            this.parser = new DateTimeFormatterBuilder().appendPattern(pattern)
                    .parseDefaulting(ChronoField.DAY_OF_MONTH, 1)
                    .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                    .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
                    .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
                    .toFormatter();
        }

        public String getPattern() {
            return pattern;
        }

        public String format(Date date) {
            return formatter.format(date.toInstant().atZone(ZoneId.systemDefault()));
        }
    }

    /**
     * The format the text is written in, or null when it matches none.
     */
    public static Format parseFormat(String text) {
        if (text == null) {
            return null;
        }
        for (Format format : Format.values()) {
            if (format.regex.matcher(text).matches()) {
                return format;
            }
        }
        return null;
    }

    /**
     * Throws DateTimeParseException when the text is not in the format.
     */
    public static LocalDateTime parse(Format format, String text) {
        return LocalDateTime.parse(text, format.parser);
    }
}
