/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

import java.util.Set;

/** Runs the tasks of the types it supports. */
public interface TaskProcessor {

    Set<String> supportTaskType();

    void init(TaskExecutionContext context);

    ExecutionResult execute(TaskExecutionContext context);

    default boolean parallel(TaskExecutionContext context) {
        return true;
    }

    /** Asked of a hung up run; a run that still goes on answers HANG_UP. */
    default ExecutionResult checkComplete(TaskExecutionContext context) {
        return ExecutionResult.hangUp().build();
    }

    default void after(TaskExecutionContext context, ExecutionResult result) {
    }

    default ExecutionResult stop(TaskExecutionContext context) {
        return ExecutionResult.stopped().build();
    }
}
