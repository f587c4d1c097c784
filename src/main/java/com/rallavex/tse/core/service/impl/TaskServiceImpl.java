/*
 * Converts between TaskModel and the scheduler's Task and forwards task work to the task and
 * schedule services from StarmapServiceFactory. Relation writes go through TaskRelationService, so
 * they get its cycle check. updateTaskPreRelation then has PeriodDependencyManager recompute the
 * period types of the task and of the tasks below it. multiAddTask adds a batch of tasks and links
 * them by alias. Both of these run in one transaction that rolls back on any exception, so a
 * refused relation also undoes the writes made before it.
 */
package com.rallavex.tse.core.service.impl;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.MultiAddTask;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.tse.common.util.Assert;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.TaskModel;
import com.rallavex.tse.core.service.TaskRelationService;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.convert.TaskConverter;
import com.rallavex.tse.core.service.plugin.perioddependency.PeriodDependencyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskServiceImpl implements TaskService {

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Resource
    private TaskRelationService taskRelationService;

    @Lazy
    @Resource
    private PeriodDependencyManager periodDependencyManager;

    @Override
    public void saveTask(TaskModel taskModel) {
        // addTask returns the new id, which is written back onto the caller's model.
        taskModel.setId(starmapServiceFactory.getTaskService().addTask(TaskConverter.INSTANCE.convertToPO(taskModel), null, null));
    }

    @Override
    public int updateTask(TaskModel taskModel) {
        // Both update overloads end in the Task overload, so they share one write path.
        return updateTask(TaskConverter.INSTANCE.convertToPO(taskModel));
    }

    @Override
    public int updateTask(Task task) {
        return starmapServiceFactory.getTaskService().updateTask(task, null, null);
    }

    @Override
    public int deleteTask(TaskModel taskModel) {
        // A single task is removed through the batch delete, recorded under the model's update
        // operator.
        return starmapServiceFactory.getTaskService().deleteTasks(CollectionUtils.singletonList(taskModel.getId()), taskModel.getUpdateOperator());
    }

    @Override
    public TaskModel getTaskModelById(Long taskId) {
        return TaskConverter.INSTANCE.convertToModel(getTaskById(taskId));
    }

    /**
     * The task's period type, and those of the tasks below it, follow its new upstream tasks. A
     * missing task is refused.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int updateTaskPreRelation(Long taskId, List<TaskRelation> taskRelationList) {
        Task task = getTaskById(taskId);
        // The task is loaded before any write, so an unknown id fails before the relations change.
        Assert.notNull(task, "task not exist: " + taskId);
        // Relations are replaced before the period types are recomputed, because those types
        // follow the upstream tasks. A cycle error thrown here rolls back the transaction.
        int updated = taskRelationService.updateTaskPreRelations(taskId, taskRelationList);
        periodDependencyManager.updateTaskPeriodType(task);
        // The task's own period type is recomputed before those of the tasks below it.
        periodDependencyManager.updatePostTaskPeriodType(task);
        return updated;
    }

    @Override
    public List<Task> listByTaskIds(List<Long> taskIds) {
        return starmapServiceFactory.getTaskService().listByIds(taskIds);
    }

    @Override
    public Task getTaskById(Long taskId) {
        return starmapServiceFactory.getTaskService().getById(taskId);
    }

    @Override
    public Task getTaskByGuid(String tenantId, String guid) {
        return starmapServiceFactory.getTaskService().getByGuid(tenantId, guid);
    }

    /**
     * The schedule replaces the task's schedules; a type, when given, is its schedule type value.
     * A missing task gives 0 and gets no schedule.
     */
    @Override
    public int updateTaskScheduleConfig(Long taskId, Byte type, ScheduleConfig scheduleConfig) {
        // The existence check comes first, so an unknown id returns 0 before the caller's
        // scheduleConfig is changed.
        if (getTaskById(taskId) == null) {
            return 0;
        }
        if (Objects.nonNull(type)) {
            // The byte is compared through intValue with each TaskScheduleType value. A type byte
            // of 2 picks the constant whose getValue() is 2. A value that matches no constant
            // leaves the config's type as it was. The match writes into the caller's
            // scheduleConfig object.
            Arrays.stream(TaskScheduleType.values()).filter(t -> t.getValue() == type.intValue()).findFirst()
                    .ifPresent(scheduleConfig::setScheduleType);
        }
        // Only the id is set on this Task, so the call carries the one-item schedule list for that
        // task and no other task fields.
        Task task = new Task();
        task.setId(taskId);
        return starmapServiceFactory.getTaskService().updateTask(task, CollectionUtils.singletonList(scheduleConfig), null);
    }

    @Override
    public int deleteTasks(List<Task> tasks) {
        // A null or empty list returns 0 without calling the task service.
        if (CollectionUtils.isEmpty(tasks)) {
            return 0;
        }
        // All ids go in one delete, recorded under the first task's update operator only.
        return starmapServiceFactory.getTaskService().deleteTasks(StreamUtils.toList(tasks, Task::getId), tasks.get(0).getUpdateOperator());
    }

    @Override
    public Page<Task> pageTask(Page<Task> page, TaskQuery taskQuery) {
        return starmapServiceFactory.getTaskService().pageByQuery(page, taskQuery);
    }

    @Override
    public List<Task> queryTask(TaskQuery taskQuery) {
        return starmapServiceFactory.getTaskService().queryTask(taskQuery);
    }

    @Override
    public TaskModel getTaskModelByGuid(String tenantId, String guid) {
        return TaskConverter.INSTANCE.convertToModel(getTaskByGuid(tenantId, guid));
    }

    @Override
    public ScheduleConfig getScheduleConfig(Long taskId) {
        List<ScheduleConfig> schedules = starmapServiceFactory.getTaskScheduleService().listByTaskId(taskId);
        // When a task has several schedules, the first one listed is returned.
        return CollectionUtils.isEmpty(schedules) ? null : schedules.get(0);
    }

    /**
     * Adds the tasks, then the relations between them; a relation that would close a cycle undoes
     * them all.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Map<String, Long> multiAddTask(MultiAddTask multiAddTask) {
        Map<String, Long> aliasTaskIds = new HashMap<>();
        // Every task is added first, keyed by its alias, so that relations can refer to any of
        // them by the ids the adds return.
        multiAddTask.getTasks().forEach((alias, task) ->
                aliasTaskIds.put(alias, starmapServiceFactory.getTaskService().addTask(task, null, null)));
        if (CollectionUtils.isNotEmpty(multiAddTask.getRelations())) {
            for (MultiAddTask.AliasRelation aliasRelation : multiAddTask.getRelations()) {
                TaskRelation relation = new TaskRelation();
                // HashMap.get gives null for an alias that is not among the tasks.
                relation.setPreId(aliasTaskIds.get(aliasRelation.getPreAlias()));
                // Each relation is added on its own call, owned by the post task with the pre task
                // as its upstream. For tasks {"a","b"} and a relation from a to b, this adds
                // [preId = id(a)] under id(b).
                taskRelationService.addTaskPreRelations(aliasTaskIds.get(aliasRelation.getPostAlias()), new ArrayList<>(CollectionUtils.singletonList(relation)));
            }
        }
        return aliasTaskIds;
    }
}
