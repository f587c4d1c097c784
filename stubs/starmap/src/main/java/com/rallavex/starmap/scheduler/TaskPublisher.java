/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler;

import com.rallavex.starmap.common.message.Message;
import com.rallavex.starmap.common.utils.TraceContext;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.config.StarmapConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/** Hands published tasks to the registered message channel. */
@Component
public class TaskPublisher implements DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(TaskPublisher.class);

    @Resource
    private StarmapConfig starmapConfig;

    private final ScheduledExecutorService delayExecutor = Executors.newSingleThreadScheduledExecutor();

    public void publishTask(TaskExecutionContext context) {
        String traceId = TraceContext.getTraceId();
        if (traceId == null) {
            traceId = TraceContext.initTraceId();
        }
        starmapConfig.getMessageChannel().sendMessage(new Message<>(traceId, context, System.currentTimeMillis()));
    }

    /** Publishes the task once the configured delay has passed. */
    public void publishDelayTask(TaskExecutionContext context) {
        delayExecutor.schedule(() -> {
            try {
                publishTask(context);
            } catch (Exception e) {
                log.error("publish delay task error: {}", context.getTaskId(), e);
            }
        }, starmapConfig.getTaskProperties().getDelaySecond(), TimeUnit.SECONDS);
    }

    @Override
    public void destroy() {
        delayExecutor.shutdownNow();
    }
}
