/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

public enum TaskStatus {
    EXECUTING(1), SUCCESS(2), FAILED(3), STOPPED(4), DISCARDED(5);

    private final Integer value;

    TaskStatus(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
