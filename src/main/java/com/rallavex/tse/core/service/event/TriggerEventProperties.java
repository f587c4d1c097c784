package com.rallavex.tse.core.service.event;

import java.util.List;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The event listeners to run, bound from trigger.event.*.
 */
@Data
@Component
@ConfigurationProperties(prefix = "trigger.event")
public class TriggerEventProperties {

    private List<MqListenerProperties> mqListeners;

    /**
     * One listener; the name identifies it across refreshes.
     */
    @Data
    public static class MqListenerProperties {

        private String name;

        private String brokers;

        private String topic;

        private String type;

        private Map<String, String> properties;
    }
}
