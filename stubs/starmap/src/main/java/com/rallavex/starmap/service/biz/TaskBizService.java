/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.biz;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.scheduler.task.TaskServiceAdapter;
import com.rallavex.starmap.service.mapper.TaskMapper;
import com.rallavex.starmap.service.mapper.TaskRelationMapper;
import com.rallavex.starmap.service.model.convert.TaskConverter;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.starmap.service.mybatis.select.QueryBuilder;
import com.rallavex.starmap.service.po.TaskDO;
import com.rallavex.starmap.service.po.TaskRelationDO;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Tasks with their schedules and relations. */
@Component
public class TaskBizService implements TaskServiceAdapter {
    @Resource
    private TaskMapper taskMapper;
    @Resource
    private TaskRelationMapper taskRelationMapper;
    @Resource
    private TaskScheduleBizService taskScheduleService;

    public Task getById(Long id) {
        return TaskConverter.INSTANCE.doToTask(taskMapper.selectById(id));
    }

    public Task getByGuid(String tenantId, String guid) {
        return TaskConverter.INSTANCE.doToTask(taskMapper.selectOne(new QueryWrapper<TaskDO>().eq("tenant_id", tenantId).eq("guid", guid)));
    }

    public List<Task> listByIds(List<Long> ids) {
        return ids == null || ids.isEmpty() ? Collections.emptyList() : toTasks(taskMapper.selectBatchIds(ids));
    }

    public List<Task> listTaskByProcessId(Long processId) {
        return toTasks(taskMapper.selectList(new QueryWrapper<TaskDO>().eq("process_id", processId)));
    }

    public Page<Task> pageByQuery(Page<Task> page, TaskQuery query) {
        return QueryBuilder.page(taskMapper, page, query, TaskConverter.INSTANCE::doToTask);
    }

    public List<Task> queryTask(TaskQuery query) {
        return toTasks(taskMapper.selectList(QueryBuilder.build(query)));
    }

    /** Adds the task, its schedule when given, and its upstream relations; returns its id. */
    @Transactional(rollbackFor = Exception.class)
    public Long addTask(Task task, ScheduleConfig schedule, List<TaskRelation> preRelations) {
        Date now = new Date();
        task.setGmtCreate(now);
        task.setGmtUpdate(now);
        TaskDO taskDO = TaskConverter.INSTANCE.taskToDO(task);
        taskDO.setIsDelete(false);
        taskDO.setDeleteToken("");
        taskMapper.insert(taskDO);
        task.setId(taskDO.getId());
        if (schedule != null) {
            schedule.setTaskId(task.getId());
            taskScheduleService.addScheduleConfig(null, Collections.singletonList(schedule), task.getCreateOperator());
        }
        if (preRelations != null) {
            replacePreRelations(task.getId(), preRelations);
        }
        return task.getId();
    }

    /**
     * Updates the fields of the task that are set. A schedule list replaces the task's schedules,
     * and a relation list its upstream relations; null leaves them as they are.
     */
    @Transactional(rollbackFor = Exception.class)
    public int updateTask(Task task, List<ScheduleConfig> schedules, List<TaskRelation> preRelations) {
        task.setGmtUpdate(new Date());
        int updated = taskMapper.updateById(TaskConverter.INSTANCE.taskToDO(task));
        if (schedules != null) {
            taskScheduleService.deleteByTaskIds(Collections.singletonList(task.getId()));
            for (ScheduleConfig schedule : schedules) {
                schedule.setId(null);
                schedule.setTaskId(task.getId());
                taskScheduleService.save(schedule);
            }
        }
        if (preRelations != null) {
            replacePreRelations(task.getId(), preRelations);
        }
        return updated;
    }

    /** Soft deletes the tasks and drops their schedules and relations. */
    @Transactional(rollbackFor = Exception.class)
    public int deleteTasks(List<Long> ids, String operator) {
        if (ids.isEmpty()) {
            return 0;
        }
        taskScheduleService.deleteByTaskIds(ids);
        taskRelationMapper.deleteByTaskIds(ids);
        return taskMapper.deleteTaskByIds(ids, operator, UUID.randomUUID().toString());
    }

    public List<TaskRelation> listPreRelations(Long taskId) {
        return toRelations(taskRelationMapper.selectList(new QueryWrapper<TaskRelationDO>().eq("post_id", taskId)));
    }

    public List<TaskRelation> listPostRelations(Long taskId) {
        return toRelations(taskRelationMapper.selectList(new QueryWrapper<TaskRelationDO>().eq("pre_id", taskId)));
    }

    /** Relations with a listed task at either end. */
    public List<TaskRelation> listRelationsByTaskIds(List<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return Collections.emptyList();
        }
        return toRelations(taskRelationMapper.selectList(new QueryWrapper<TaskRelationDO>().in("pre_id", taskIds).or().in("post_id", taskIds)));
    }

    /** The task's upstream relations become the given ones. */
    @Transactional(rollbackFor = Exception.class)
    public int replacePreRelations(Long taskId, List<TaskRelation> preRelations) {
        taskRelationMapper.delete(new QueryWrapper<TaskRelationDO>().eq("post_id", taskId));
        return addPreRelations(taskId, preRelations);
    }

    /** Adds upstream relations to the task. */
    public int addPreRelations(Long taskId, List<TaskRelation> preRelations) {
        Date now = new Date();
        for (TaskRelation relation : preRelations) {
            relation.setId(null);
            relation.setPostId(taskId);
            relation.setGmtCreate(now);
            relation.setGmtUpdate(now);
            TaskRelationDO relationDO = TaskConverter.INSTANCE.relationToDO(relation);
            taskRelationMapper.insert(relationDO);
            relation.setId(relationDO.getId());
        }
        return preRelations.size();
    }

    public void deleteRelationsByTaskId(Long taskId) {
        taskRelationMapper.deleteByTaskIds(Collections.singletonList(taskId));
    }

    public List<Long> listPreTaskIds(Long taskId) {
        return listPreRelations(taskId).stream().map(TaskRelation::getPreId).collect(Collectors.toList());
    }

    @Override
    public List<Long> listPostTaskIds(Long taskId) {
        return listPostRelations(taskId).stream().map(TaskRelation::getPostId).collect(Collectors.toList());
    }

    private static List<Task> toTasks(List<TaskDO> rows) {
        return rows.stream().map(TaskConverter.INSTANCE::doToTask).collect(Collectors.toList());
    }

    private static List<TaskRelation> toRelations(List<TaskRelationDO> rows) {
        return rows.stream().map(TaskConverter.INSTANCE::doToRelation).collect(Collectors.toList());
    }
}
