/*
 * Scheduler interceptor that passes only executions finishing with status FAILED on to the alarm
 * executor; it ignores every other completion.
 */
package com.rallavex.tse.core.service.task.interceptor;

import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.interceptor.Interceptor;
import com.rallavex.tse.core.service.task.alarm.AlarmExecutor;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 *
 * @Description: task process listener
 */
@Component
public class AlarmInterceptor implements Interceptor {

    @Resource
    private AlarmExecutor alarmExecutor;

    public void onComplete(TaskExecutionContext executeContext, ExecutionResult exeResult) {

        // Any status other than FAILED returns without effect, so alarms never see successful or
        // stopped runs.
        if (exeResult.getTaskExeStatus() == TaskExeStatus.FAILED) {
            onTaskFailed(executeContext, exeResult);
        }

    }

    /**
     * task execute failed
     * @param executeContext task execution context
     * @param exeResult task execute result
     */
    private void onTaskFailed(TaskExecutionContext executeContext, ExecutionResult exeResult) {
        // Hands the unchanged context and result to AlarmExecutor.taskAlarm, which this class
        // calls for failed completions only.
        alarmExecutor.taskAlarm(executeContext, exeResult);
    }
}
