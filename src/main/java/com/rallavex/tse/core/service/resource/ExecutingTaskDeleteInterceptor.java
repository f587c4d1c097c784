/*
 * Keeps task-queue rows in step with a task run. Before the run it writes the task instance id
 * onto the queue row named in the execution options. When the run completes it deletes that row,
 * or, without a row id, finds the row by task id and task instance id. A HANG_UP result leaves the
 * row in place.
 */
package com.rallavex.tse.core.service.resource;

import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.interceptor.Interceptor;
import com.rallavex.starmap.scheduler.interceptor.Invoker;

import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class ExecutingTaskDeleteInterceptor implements Interceptor {

    @Resource
    private ResourceTaskRateLimit resourceTaskRateLimit;

    @Override
    public ExecutionResult execute(Invoker invoker, TaskExecutionContext executeContext) {
        // The row id travels in the context options as a string under EXECUTING_TASK_ID. When it
        // is absent, no update is made and execution still proceeds.
        Long executingTaskId = this.getExecutingTaskId(executeContext);
        if (Objects.nonNull(executingTaskId)) {
            this.resourceTaskRateLimit.updateExecutingTaskProcessById(executingTaskId, executeContext);
        }
        // Hands on to the interface's default execute, but only after the row update above.
        return Interceptor.super.execute(invoker, executeContext);
    }

    /**
     * A HANG_UP status returns early, so a blocked task keeps its queue row and the row is not
     * deleted.
     */
    public void onComplete(TaskExecutionContext executeContext, ExecutionResult executionResult) {
        if (Objects.equals(executionResult.getTaskExeStatus(), TaskExeStatus.HANG_UP)) {
            // 阻塞不需要删除
            return;
        }
        Long executingTaskId = this.getExecutingTaskId(executeContext);
        if (Objects.nonNull(executingTaskId)) {
            this.resourceTaskRateLimit.deleteExecutingTask(executingTaskId);
        } else if (Objects.nonNull(executeContext.getTaskInstance())) {
            this.resourceTaskRateLimit.deleteExecutingTaskByTaskInstanceId(executeContext.getTaskId(), executeContext.getTaskInstance().getId());
        }
    }

    private Long getExecutingTaskId(TaskExecutionContext executeContext) {
        // A non-String value fails the cast, and a non-numeric string makes Long.valueOf throw
        // NumberFormatException. A null or empty value yields null.
        String executingTaskId = (String) executeContext.getOptions().get(
            ResourceTaskRateLimit.EXECUTING_TASK_ID);
        if (StringUtils.isNotEmpty(executingTaskId)) {
            return Long.valueOf(executingTaskId);
        }
        return null;
    }
}
