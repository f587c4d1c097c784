package com.rallavex.tse.common.service.facade.dto;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import lombok.Data;

/**
 * The plugin config of a task, bound from its JSON with fastjson.
 */
@Data
public class PluginConfigDTO {

    private PeriodDependencyConfig periodDependency;

    /** Read by the queue and the isolate statistics; kept as written when the config is rewritten. */
    private Object priority;

    private Object isolate;

    /**
     * Config of the period dependency plugin.
     */
    @Data
    public static class PeriodDependencyConfig {

        private PeriodType periodType;

        private Boolean isForceDependency;
    }

    public enum PeriodType {
        NONE, HOUR, DAY, MONTH;

        /**
         * The start of the hour, day or month the date lies in, in the system default time zone.
         * NONE gives the date itself.
         */
        public Date refine(Date date) {
            if (this == NONE || date == null) {
                return date;
            }
            ZoneId zone = ZoneId.systemDefault();
            LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), zone);
            switch (this) {
                case HOUR:
                    time = time.truncatedTo(ChronoUnit.HOURS);
                    break;
                case DAY:
                    time = time.truncatedTo(ChronoUnit.DAYS);
                    break;
                default:
                    time = time.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
                    break;
            }
            return Date.from(time.atZone(zone).toInstant());
        }
    }
}
