package com.rallavex.tse.core.service.event;

import java.util.Map;

import lombok.Data;

/**
 * Where an event listener reads from.
 */
@Data
public class EventListenerProperties {

    private String brokers;

    private String topic;

    private String type;

    private Map<String, String> properties;
}
