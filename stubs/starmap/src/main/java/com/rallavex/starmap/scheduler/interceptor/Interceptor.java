/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.interceptor;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

/** Wraps each run of a task, and hears how every run that is not hung up ended. */
public interface Interceptor {

    default ExecutionResult execute(Invoker invoker, TaskExecutionContext context) {
        return invoker.invoke(context);
    }

    default void onComplete(TaskExecutionContext context, ExecutionResult result) {
    }
}
