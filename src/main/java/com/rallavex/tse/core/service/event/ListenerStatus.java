package com.rallavex.tse.core.service.event;

/**
 * Running status of an event listener.
 */
public enum ListenerStatus {
    INIT,
    RUNNING,
    STOPPED
}
