/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.scheduler.process;

import com.rallavex.starmap.core.model.ProcessInstanceStatus;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.TaskPublisher;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.RecoverProcessParam;
import com.rallavex.starmap.scheduler.process.command.RunProcessParam;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.service.biz.ProcessInstanceBizService;
import com.rallavex.starmap.service.biz.TaskBizService;
import com.rallavex.starmap.service.biz.TaskInstanceBizService;
import com.rallavex.starmap.service.model.convert.TaskInstanceConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs processes: a run publishes the process's first tasks, each task that ends publishes the
 * successors whose predecessors all succeeded, and the run ends when its tasks have.
 */
@Component
public class ProcessExecutor {
    @Resource
    private ProcessInstanceBizService processInstanceService;
    @Resource
    private TaskInstanceBizService taskInstanceService;
    @Resource
    private TaskBizService taskService;
    @Resource
    private TaskPublisher taskPublisher;
    @Lazy
    @Resource
    private StarmapTaskExecutor starmapTaskExecutor;
    @Resource
    private PlatformTransactionManager transactionManager;

    public void handle(ProcessCommand command) {
        if (command.getCommandType() == CommandType.RUN_PROCESS) {
            RunProcessParam param = (RunProcessParam) command.getCommandParam();
            TaskProcessInstance instance = command.getId() == null ? null : processInstanceService.getById(command.getId());
            if (instance == null) {
                instance = new TaskProcessInstance();
                instance.setProcessId(param.getProcessId());
                instance.setTenantId(command.getTenantId());
                instance.setTriggerType(command.getTriggerType().getValue());
                instance.setCommandType(CommandType.RUN_PROCESS.name());
                instance.setParam(param.getParams());
                instance.setStatus(ProcessInstanceStatus.INIT.getValue());
                processInstanceService.saveOrUpdate(instance);
            }
            advance(instance.getId(), false);
        } else {
            RecoverProcessParam param = (RecoverProcessParam) command.getCommandParam();
            if (param.getParams() != null && !param.getParams().isEmpty()) {
                TaskProcessInstance update = new TaskProcessInstance();
                update.setId(param.getProcessInstanceId());
                update.setParam(param.getParams());
                processInstanceService.saveOrUpdate(update);
            }
            advance(param.getProcessInstanceId(), true);
        }
    }

    /** Ends the run as stopped and stops its running tasks. */
    public void cancel(CancelCommand command) {
        Boolean cancelled = inTransaction(() -> {
            processInstanceService.lock(command.getProcessInstanceId());
            TaskProcessInstance instance = processInstanceService.getById(command.getProcessInstanceId());
            if (instance == null || isEnded(instance)) {
                return false;
            }
            end(instance, ProcessInstanceStatus.STOPPED);
            return true;
        });
        if (Boolean.TRUE.equals(cancelled)) {
            for (TaskInstance taskInstance : taskInstanceService.listByProcessInstanceId(command.getProcessInstanceId())) {
                if (Objects.equals(taskInstance.getStatus(), TaskStatus.EXECUTING.getValue())) {
                    starmapTaskExecutor.stop(taskInstance.getId(), "process instance is cancelled by " + command.getOperator());
                }
            }
        }
    }

    /** Moves each process run of a task run that has ended on. */
    public void onTaskFinished(TaskExecutionContext context) {
        for (Long processInstanceId : context.getProcessInstanceIds()) {
            advance(processInstanceId, false);
        }
    }

    public boolean isEnded(Long processInstanceId) {
        TaskProcessInstance instance = processInstanceService.getById(processInstanceId);
        return instance == null || isEnded(instance);
    }

    /**
     * Publishes the tasks of the run that may go now; a recovery first forgets every task that has
     * neither succeeded nor is running, and their last runs no longer count as their end. The run
     * ends when nothing is left to publish or running.
     */
    private void advance(Long processInstanceId, boolean recover) {
        List<TaskExecutionContext> contexts = new ArrayList<>();
        inTransaction(() -> {
            processInstanceService.lock(processInstanceId);
            TaskProcessInstance instance = processInstanceService.getById(processInstanceId);
            if (instance == null || (isEnded(instance) && !recover)) {
                return false;
            }
            List<Task> tasks = taskService.listTaskByProcessId(instance.getProcessId());
            List<Long> taskIds = tasks.stream().map(Task::getId).collect(Collectors.toList());
            Map<Long, TaskInstance> latest = new HashMap<>();
            taskInstanceService.listByProcessInstanceId(processInstanceId).forEach(run -> latest.put(run.getTaskId(), run));
            Set<Long> published = new LinkedHashSet<>(TaskInstanceConverter.INSTANCE.stringToIds(instance.getPublishedTaskIds()));
            TaskProcessInstance update = new TaskProcessInstance();
            update.setId(processInstanceId);
            List<Long> recoveredRunIds = new ArrayList<>(TaskInstanceConverter.INSTANCE.stringToIds(instance.getRecoveredRunIds()));
            if (recover) {
                recoveredRunIds.clear();
                published.removeIf(taskId -> {
                    boolean rerun = !hasStatus(latest, taskId, TaskStatus.SUCCESS) && !hasStatus(latest, taskId, TaskStatus.EXECUTING);
                    if (rerun && latest.containsKey(taskId)) {
                        recoveredRunIds.add(latest.get(taskId).getId());
                    }
                    return rerun;
                });
                update.setRecoveredRunIds(TaskInstanceConverter.INSTANCE.idsToString(recoveredRunIds));
            }
            Map<Long, List<Long>> preTaskIds = new HashMap<>();
            for (TaskRelation relation : taskService.listRelationsByTaskIds(taskIds)) {
                if (taskIds.contains(relation.getPreId()) && taskIds.contains(relation.getPostId())) {
                    preTaskIds.computeIfAbsent(relation.getPostId(), id -> new ArrayList<>()).add(relation.getPreId());
                }
            }
            for (Task task : tasks) {
                List<Long> pres = preTaskIds.getOrDefault(task.getId(), Collections.emptyList());
                if (!published.contains(task.getId()) && pres.stream().allMatch(pre -> hasStatus(latest, pre, TaskStatus.SUCCESS))) {
                    published.add(task.getId());
                    contexts.add(context(task, instance));
                }
            }
            update.setPublishedTaskIds(TaskInstanceConverter.INSTANCE.idsToString(new ArrayList<>(published)));
            if (contexts.isEmpty() && published.stream().allMatch(taskId -> latest.containsKey(taskId)
                    && !hasStatus(latest, taskId, TaskStatus.EXECUTING) && !recoveredRunIds.contains(latest.get(taskId).getId()))) {
                boolean failed = published.stream().anyMatch(taskId -> hasStatus(latest, taskId, TaskStatus.FAILED)
                        || hasStatus(latest, taskId, TaskStatus.STOPPED));
                end(update, failed ? ProcessInstanceStatus.FAILED : ProcessInstanceStatus.SUCCESS);
            } else {
                update.setStatus(ProcessInstanceStatus.EXECUTING.getValue());
                processInstanceService.saveOrUpdate(update);
            }
            return true;
        });
        contexts.forEach(taskPublisher::publishTask);
    }

    private TaskExecutionContext context(Task task, TaskProcessInstance instance) {
        TaskExecutionContext context = new TaskExecutionContext();
        context.setTaskId(task.getId());
        context.setTaskType(task.getType());
        context.setProcessInstanceIds(new ArrayList<>(Arrays.asList(instance.getId())));
        Map<String, Object> params = instance.getParam() == null ? new HashMap<>() : new HashMap<>(instance.getParam());
        context.getParams().getProcessParams().put(String.valueOf(instance.getId()), params);
        return context;
    }

    private void end(TaskProcessInstance instance, ProcessInstanceStatus status) {
        instance.setStatus(status.getValue());
        instance.setEndTime(new Date());
        processInstanceService.saveOrUpdate(instance);
    }

    private static boolean isEnded(TaskProcessInstance instance) {
        return !Objects.equals(instance.getStatus(), ProcessInstanceStatus.INIT.getValue())
                && !Objects.equals(instance.getStatus(), ProcessInstanceStatus.EXECUTING.getValue());
    }

    private static boolean hasStatus(Map<Long, TaskInstance> latest, Long taskId, TaskStatus status) {
        return latest.containsKey(taskId) && Objects.equals(latest.get(taskId).getStatus(), status.getValue());
    }

    private Boolean inTransaction(java.util.function.Supplier<Boolean> work) {
        return new TransactionTemplate(transactionManager).execute(status -> work.get());
    }
}
