/*
 * Stores the instances a task runs for a data period and looks them up by task and period. Each
 * instance is inserted as its own row and gets its generated id back. Single lookups go through
 * first, which limits the caller's ordered query to one row.
 */
package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.tse.common.dao.TaskPeriodInstanceMapper;
import com.rallavex.tse.common.dao.dataobject.TaskPeriodInstanceDO;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.TaskPeriodInstance;
import com.rallavex.tse.core.service.TaskPeriodInstanceService;
import com.rallavex.tse.core.service.convert.TaskPeriodInstanceConverter;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskPeriodInstanceServiceImpl implements TaskPeriodInstanceService {

    @Resource
    private TaskPeriodInstanceMapper taskPeriodInstanceMapper;

    @Override
    public void addTaskPeriodInstance(List<TaskPeriodInstance> instanceList) {
        for (TaskPeriodInstance instance : instanceList) {
            // Each instance gets its own new Date, so the times within one batch may differ
            // slightly.
            instance.setGmtCreate(new Date());
            TaskPeriodInstanceDO instanceDO = TaskPeriodInstanceConverter.INSTANCE.convertToPo(instance);
            taskPeriodInstanceMapper.insert(instanceDO);
            // The generated id is copied from the row back onto the caller's instance.
            instance.setId(instanceDO.getId());
        }
    }

    @Override
    public List<TaskPeriodInstance> findTaskPeriodInstance(List<Long> taskIds, List<Date> dataVersionList) {
        // If either list is null or empty, an empty list comes back without a query.
        if (CollectionUtils.isEmpty(taskIds) || CollectionUtils.isEmpty(dataVersionList)) {
            return CollectionUtils.emptyList();
        }
        // Matches every pairing: tasks [1, 2] with periods [d1] return rows of task 1 or task 2
        // for d1, possibly several per pair.
        return StreamUtils.toList(taskPeriodInstanceMapper.selectList(new QueryWrapper<TaskPeriodInstanceDO>()
                .in("task_id", taskIds).in("period", dataVersionList)), TaskPeriodInstanceConverter.INSTANCE::convertToModel);
    }

    /**
     * The newest instance of the task for the period.
     */
    @Override
    public TaskPeriodInstance findTaskPeriodInstance(Long taskId, Date dataVersion) {
        // Ordering by gmt_create and then id descending picks the latest insert, with id breaking
        // ties within the same instant.
        return first(new QueryWrapper<TaskPeriodInstanceDO>().eq("task_id", taskId).eq("period", dataVersion)
                .orderByDesc("gmt_create", "id"));
    }

    @Override
    public TaskPeriodInstance getTaskLargestPeriod(Long taskId) {
        // The highest period wins, and id breaks ties among instances of that period.
        return first(new QueryWrapper<TaskPeriodInstanceDO>().eq("task_id", taskId).orderByDesc("period", "id"));
    }

    private TaskPeriodInstance first(QueryWrapper<TaskPeriodInstanceDO> query) {
        // LIMIT 1 is appended to the SQL as is, so selectOne gets at most one row even when many
        // match.
        return TaskPeriodInstanceConverter.INSTANCE.convertToModel(taskPeriodInstanceMapper.selectOne(query.last("LIMIT 1")));
    }
}
