/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

public enum TaskProcessStatus {
    OFFLINE(0), ONLINE(1);

    private final Integer value;

    TaskProcessStatus(int value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
