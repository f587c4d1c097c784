/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.JsonUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExeStatus;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.interceptor.Interceptor;
import com.rallavex.starmap.scheduler.interceptor.InterceptorFactory;
import com.rallavex.starmap.scheduler.process.ProcessExecutor;
import com.rallavex.starmap.service.biz.TaskBizService;
import com.rallavex.starmap.service.biz.TaskExecutingBizService;
import com.rallavex.starmap.service.biz.TaskInstanceBizService;
import com.rallavex.starmap.service.model.convert.TaskInstanceConverter;
import com.rallavex.starmap.service.model.query.TaskInstanceQuery;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Runs a task: creates its instance and stored context, runs the registered interceptors around the
 * processor of its type, and completes every run that is not hung up.
 */
@Component
public class StarmapTaskExecutor {
    private static final Logger log = LoggerFactory.getLogger(StarmapTaskExecutor.class);

    private final Map<String, TaskProcessor> taskProcessors = new ConcurrentHashMap<>();

    private final InterceptorFactory interceptorFactory = new InterceptorFactory();

    @Resource
    private TaskBizService taskService;
    @Resource
    private TaskInstanceBizService taskInstanceService;
    @Resource
    private TaskExecutingBizService taskExecutingService;
    @Lazy
    @Resource
    private ProcessExecutor processExecutor;

    public void addTaskProcessor(TaskProcessor taskProcessor) {
        taskProcessor.supportTaskType().forEach(type -> taskProcessors.put(type, taskProcessor));
    }

    public InterceptorFactory getInterceptorFactory() {
        return interceptorFactory;
    }

    /**
     * NO_EXECUTED when the task is gone, no processor runs its type, its process run has ended, or
     * another run of it is executing and its processor does not let a run go in parallel.
     */
    public ExecutionResult execute(TaskExecutionContext context) {
        Task task = taskService.getById(context.getTaskId());
        TaskProcessor processor = task == null ? null : taskProcessors.get(task.getType());
        if (processor != null) {
            context.setTask(task);
            context.setTaskType(task.getType());
        }
        if (processor == null || context.getProcessInstanceIds().stream().anyMatch(processExecutor::isEnded)
                || (isExecuting(task.getId()) && !processor.parallel(context))) {
            ExecutionResult result = new ExecutionResult();
            result.setTaskExeStatus(TaskExeStatus.NO_EXECUTED);
            return result;
        }
        TaskInstance instance = new TaskInstance();
        instance.setTaskId(task.getId());
        instance.setTenantId(task.getTenantId());
        instance.setTaskType(task.getType());
        instance.setProcessInstanceIds(TaskInstanceConverter.INSTANCE.idsToString(context.getProcessInstanceIds()));
        instance.setStatus(TaskStatus.EXECUTING.getValue());
        instance.setStartTime(new Date());
        taskInstanceService.save(instance);
        context.setTaskInstanceId(instance.getId());
        context.setTaskInstance(instance);
        context.setLastCheckTime(new Date());
        taskExecutingService.saveContext(context);
        instance.setCtxId(context.getId());
        taskInstanceService.update(instance);

        ExecutionResult result;
        try {
            result = interceptorFactory.chain(ctx -> {
                processor.init(ctx);
                // init may bind the run, in its param, to where it runs
                taskInstanceService.update(ctx.getTaskInstance());
                taskExecutingService.updateContext(ctx);
                return processor.execute(ctx);
            }).invoke(context);
        } catch (Exception e) {
            log.error("task execute error: {}", context.getTaskInstanceId(), e);
            result = ExecutionResult.failed().errorMsg(e.getMessage()).build();
        }
        if (result.getTaskExeStatus() == TaskExeStatus.HANG_UP) {
            taskExecutingService.updateContext(context);
        } else {
            complete(context, result);
        }
        return result;
    }

    /** Ends the run with the result, unless it has ended already, and tells who listens. */
    public void complete(TaskExecutionContext context, ExecutionResult result) {
        Object output = result.getResult();
        String text = output == null || output instanceof String ? (String) output : JsonUtils.toString(output);
        if (!taskInstanceService.finish(context.getTaskInstanceId(), status(result.getTaskExeStatus()), text, result.getErrorMsg())) {
            return;
        }
        TaskProcessor processor = taskProcessors.get(context.getTaskType());
        try {
            if (processor != null) {
                processor.after(context, result);
            }
        } catch (Exception e) {
            log.error("task after error: {}", context.getTaskInstanceId(), e);
        }
        for (Interceptor interceptor : interceptorFactory.getInterceptors()) {
            try {
                interceptor.onComplete(context, result);
            } catch (Exception e) {
                log.error("interceptor complete error: {}", context.getTaskInstanceId(), e);
            }
        }
        if (context.getId() != null) {
            taskExecutingService.deleteContext(context.getId());
        }
        processExecutor.onTaskFinished(context);
    }

    /**
     * Completes a running instance as stopped with the reason, then has the processor stop it; the
     * run's own end then finds it complete.
     */
    public void stop(Long taskInstanceId, String reason) {
        TaskExecutionContext context = runningContext(taskInstanceId);
        if (context == null) {
            return;
        }
        complete(context, ExecutionResult.stopped().errorMsg(reason).build());
        TaskProcessor processor = taskProcessors.get(context.getTaskType());
        try {
            if (processor != null) {
                processor.stop(context);
            }
        } catch (Exception e) {
            log.error("task stop error: {}", taskInstanceId, e);
        }
    }

    /** Asks the processor about a hung up run, and completes it when it has ended. */
    public void checkComplete(Long contextId) {
        TaskExecutionContext stored = taskExecutingService.getContext(contextId);
        TaskExecutionContext context = stored == null ? null : runningContext(stored.getTaskInstanceId());
        TaskProcessor processor = context == null ? null : taskProcessors.get(context.getTaskType());
        if (processor == null) {
            return;
        }
        ExecutionResult result = processor.checkComplete(context);
        if (result != null && result.getTaskExeStatus() != TaskExeStatus.HANG_UP) {
            complete(context, result);
        }
    }

    private boolean isExecuting(Long taskId) {
        TaskInstanceQuery query = new TaskInstanceQuery();
        query.setTaskId(taskId);
        query.setStatus(TaskStatus.EXECUTING.getValue());
        return taskInstanceService.pageByQuery(new Page<>(), query).getTotal() > 0;
    }

    /** The context of an executing instance, built from the instance when none is stored. */
    private TaskExecutionContext runningContext(Long taskInstanceId) {
        TaskInstance instance = taskInstanceService.getById(taskInstanceId);
        if (instance == null || !Objects.equals(instance.getStatus(), TaskStatus.EXECUTING.getValue())) {
            return null;
        }
        TaskExecutionContext context = taskExecutingService.getContext(instance.getCtxId());
        if (context == null) {
            context = new TaskExecutionContext();
            context.setTaskId(instance.getTaskId());
            context.setTaskType(instance.getTaskType());
            context.setTaskInstanceId(instance.getId());
            context.setProcessInstanceIds(TaskInstanceConverter.INSTANCE.stringToIds(instance.getProcessInstanceIds()));
        }
        context.setTaskInstance(instance);
        context.setTask(taskService.getById(instance.getTaskId()));
        return context;
    }

    private static TaskStatus status(TaskExeStatus exeStatus) {
        switch (exeStatus) {
            case SUCCESS:
                return TaskStatus.SUCCESS;
            case FAILED:
                return TaskStatus.FAILED;
            case STOPPED:
                return TaskStatus.STOPPED;
            default:
                return TaskStatus.DISCARDED;
        }
    }
}
