/*
 * Contract for alarm senders that report one task run from its execution context and result.
 */
package com.rallavex.tse.core.service.task.alarm;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;

public interface TaskAlarm {

    /**
     * 发送
     *
     * @param taskExecutionContext 任务执行上下文
     * @param executionResult 任务执行结果
     */
    void send(TaskExecutionContext taskExecutionContext, ExecutionResult executionResult);
}
