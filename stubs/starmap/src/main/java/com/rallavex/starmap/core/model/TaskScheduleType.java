/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

public enum TaskScheduleType {
    MANUAL(0), INTERVAL(1), CRON(2);

    private final Integer value;

    TaskScheduleType(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
