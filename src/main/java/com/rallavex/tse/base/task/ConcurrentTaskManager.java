package com.rallavex.tse.base.task;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs task callables on its own threads and keeps each running one by task instance id.
 */
public class ConcurrentTaskManager {

    private final ExecutorService executorService;

    private final Map<Long, TaskThread> runningTasks = new ConcurrentHashMap<>();

    public ConcurrentTaskManager(ThreadFactory threadFactory) {
        this.executorService = Executors.newCachedThreadPool(threadFactory);
    }

    /**
     * Starts the run and returns its future. A run of the same task instance that is still going
     * stays running but is no longer tracked.
     */
    public TaskThread execute(TaskExecutionContext ctx, TaskExecuteCallable<ExecutionResult> callable) {
        TaskThread taskThread = new TaskThread(callable, ctx.getTaskInstanceId(), runningTasks);
        runningTasks.put(ctx.getTaskInstanceId(), taskThread);
        executorService.execute(taskThread);
        return taskThread;
    }

    /**
     * The running run of the task instance, or null.
     */
    public TaskThread getTaskThread(TaskExecutionContext ctx) {
        return runningTasks.get(ctx.getTaskInstanceId());
    }

    /**
     * A callable bound to the task it runs.
     */
    public static class TaskExecuteCallable<T> implements Callable<T> {

        private final TaskExecutionContext ctx;

        private final Callable<T> callable;

        public TaskExecuteCallable(TaskExecutionContext ctx, Callable<T> callable) {
            this.ctx = ctx;
            this.callable = callable;
        }

        @Override
        public T call() throws Exception {
            return callable.call();
        }
    }
}
