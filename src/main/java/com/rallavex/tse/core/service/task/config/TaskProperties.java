/*
 * Spring bean, rebuilt when configuration is refreshed, that holds task settings bound from task.*
 * properties. Lombok generates its accessors, and each long setting defaults to 3600 when its
 * property is missing.
 */
package com.rallavex.tse.core.service.task.config;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

@RefreshScope
@Component
@Data
public class TaskProperties {

    @Value("${task.isolatedRpScheduleInterval:3600}")
    private long isolatedRpScheduleInterval = 3600;

    @Value("${task.enableProcessTaskWithStaticOnPartitionEvent:false}")
    private boolean enableProcessTaskWithStaticOnPartitionsEvent;

    @Value("${task.staticProcessStartCheckThreshold:3600}")
    private long staticProcessStartCheckThreshold;

}
