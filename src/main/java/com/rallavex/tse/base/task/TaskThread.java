package com.rallavex.tse.base.task;

import com.rallavex.starmap.core.model.ExecutionResult;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * One run of a task; it removes itself from its manager's running map when it ends, cancelled or
 * not.
 */
public class TaskThread extends FutureTask<ExecutionResult> {

    private final Long taskInstanceId;

    private final Map<Long, TaskThread> runningTasks;

    TaskThread(Callable<ExecutionResult> callable, Long taskInstanceId, Map<Long, TaskThread> runningTasks) {
        super(callable);
        this.taskInstanceId = taskInstanceId;
        this.runningTasks = runningTasks;
    }

    @Override
    protected void done() {
        // Only this run's entry: a later run of the same instance stays.
        runningTasks.remove(taskInstanceId, this);
    }
}
