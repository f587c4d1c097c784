/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.interceptor;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

/** The rest of the chain: the next interceptors, then the processor. */
@FunctionalInterface
public interface Invoker {
    ExecutionResult invoke(TaskExecutionContext context);
}
