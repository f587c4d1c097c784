package com.rallavex.tse.core.service.task.alarm;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Alarm settings, bound from alarm.*.
 */
@Data
@Component
@ConfigurationProperties(prefix = "alarm")
public class AlarmProperties {

    private MonitorConfig monitor;

    private TaskConfig task;

    private EmailConfig email;

    /**
     * Threads sending alarms.
     */
    private int concurrent = 2;

    /**
     * Alarms waiting to be sent; more are dropped.
     */
    private int maxMessageCnt = 100;

    /**
     * Alarms on busy system resources.
     */
    @Data
    public static class MonitorConfig {

        /**
         * Least seconds between two resource alarms.
         */
        private int intervalSecond = 600;

        private List<AlarmConfig> alarms;
    }

    /**
     * Alarms on failed tasks.
     */
    @Data
    public static class TaskConfig {

        private List<AlarmConfig> alarms;
    }

    /**
     * The mailbox alarms are sent from.
     */
    @Data
    public static class EmailConfig {

        private String address;

        private String password;

        private String smtpHost;

        private int port = 25;
    }

    @Data
    public static class AlarmConfig {

        private AlarmType type;

        /**
         * The robot token for dd_talk, the comma-separated recipients for email.
         */
        private String target;

        /**
         * Comma-separated task types; empty for all.
         */
        private String taskType;

        /**
         * Comma-separated keywords of the error message; empty for all.
         */
        private String keywords;
    }

    public enum AlarmType {
        dd_talk,
        email
    }
}
