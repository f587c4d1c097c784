/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.config;

import com.rallavex.starmap.common.message.MessageChannel;
import com.rallavex.starmap.common.utils.TraceContext;
import com.rallavex.starmap.core.model.TaskExecutionContext;

/** Implemented by the program's beans to configure the framework; every one is called at start. */
public interface StarmapConfigurer {

    default void configure(StarmapConfig starmapConfig) {
    }

    default void configure(org.apache.ibatis.session.Configuration configuration) {
    }

    default TraceContext.TraceProvider getTraceContext() {
        return null;
    }

    default void configureMessageChannel(ComponentRegistry registry) {
    }

    class ComponentRegistry {
        private MessageChannel<TaskExecutionContext> taskExecutionContextMessageChannel;

        public void setTaskExecutionContextMessageChannel(MessageChannel<TaskExecutionContext> channel) {
            this.taskExecutionContextMessageChannel = channel;
        }

        public MessageChannel<TaskExecutionContext> getTaskExecutionContextMessageChannel() {
            return taskExecutionContextMessageChannel;
        }
    }
}
