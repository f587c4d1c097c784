package com.rallavex.tse.core.service.event;

import java.io.Closeable;

/**
 * event listener,read data from event system and process data
 *
 */
public interface EventListener extends Closeable {

    /**
     * the listener name
     */
    String getName();

    /**
     * the properties define for the listener
     *
     * the properties includes brokers、topic、type、properties
     */
    EventListenerProperties getProperties();

    /**
     * get running status
     *
     * @see ListenerStatus
     */
    ListenerStatus getStatus();

    /**
     * start the listener
     */
    void start();
}
