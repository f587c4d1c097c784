/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.service.biz.TaskExecutingBizService;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class TaskContextFactory {
    @Resource
    private TaskExecutingBizService taskExecutingService;

    private final Holder holder = new Holder();

    public Holder getHolder() {
        return holder;
    }

    /** Reads the stored contexts of running task instances. */
    public class Holder {
        public TaskExecutionContext getContext(Long contextId) {
            return taskExecutingService.getContext(contextId);
        }
    }
}
