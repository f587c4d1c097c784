/*
 * Receives task execution messages from the scheduler and hands each one to the
 * ResourceGroupManager for dispatch, after restoring the message's trace id on the current thread.
 * The manager is not injected: it is fetched from the Spring context on first use and cached in a
 * volatile field.
 */
package com.rallavex.tse.core.service.starmap;

import com.rallavex.starmap.common.message.Message;
import com.rallavex.starmap.common.message.MessageChannel;
import com.rallavex.starmap.common.utils.TraceContext;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.core.service.resource.ResourceGroupManager;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 调度器中有任务的时候将任务数据放到任务队列中
 */
@Component
public class ResourceGroupTaskChannel implements MessageChannel<TaskExecutionContext> {

    private static final Logger log = LoggerFactory.getLogger(ResourceGroupTaskChannel.class);

    private volatile ResourceGroupManager resourceGroupManager;

    @Resource
    private ApplicationContext applicationContext;

    /**
     * The fast path returns the cached manager; otherwise the lookup runs under this instance's
     * lock, sleeping five seconds between attempts while it yields null, so the first sender can
     * block here.
     */
    private ResourceGroupManager getResourceGroupManager() {
        if (resourceGroupManager != null) {
            return resourceGroupManager;
        }
        synchronized (this) {
            do {
                resourceGroupManager = applicationContext.getBean(ResourceGroupManager.class);
                if (resourceGroupManager == null) {
                    try {
                        TimeUnit.SECONDS.sleep(5L);
                    } catch (InterruptedException ignored) {
                    }
                }
            } while (resourceGroupManager == null);
        }
        return resourceGroupManager;
    }

    @Override
    public void sendMessage(Message<TaskExecutionContext> message) {
        // Set before dispatch so that logging done while dispatching carries the message's trace
        // id.
        TraceContext.setTraceId(message.getTraceId());
        getResourceGroupManager().dispatchTask(message.getBody(), message.getTimestamp());
    }
}
