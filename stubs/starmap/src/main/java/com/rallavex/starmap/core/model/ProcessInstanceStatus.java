/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

public enum ProcessInstanceStatus {
    INIT(0), EXECUTING(1), SUCCESS(2), FAILED(3), STOPPED(4);

    private final Integer value;

    ProcessInstanceStatus(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
