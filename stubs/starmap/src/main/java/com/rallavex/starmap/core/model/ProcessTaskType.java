/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

public enum ProcessTaskType {
    STATIC(0), DYNAMIC(1);

    private final Integer value;

    ProcessTaskType(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
