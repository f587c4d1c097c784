package com.rallavex.tse.core.service.impl;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.tse.common.dao.TaskInstanceStatMapper;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceHourStatDO;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceStatusStatDO;
import com.rallavex.tse.common.dao.query.TaskInstanceQuery;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.TaskStatisticsService;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class TaskStatisticsServiceImpl implements TaskStatisticsService {

    /** The plugin config key that, set to true, keeps a task to a fixed resource group. */
    public static final String ISOLATE = "isolate";

    @Resource
    private TaskInstanceStatMapper taskInstanceStatMapper;

    @Resource
    private TaskService taskService;

    /** An empty list of task ids counts nothing. */
    @Override
    public List<TaskInstanceStatusStatDO> statTaskByStatus(TaskInstanceQuery taskInstanceQuery) {
        return noTasks(taskInstanceQuery) ? CollectionUtils.emptyList() : taskInstanceStatMapper.statByStatus(taskInstanceQuery);
    }

    /** Hours as "yyyy-MM-dd HH" of start_time, oldest first; an empty list of task ids counts nothing. */
    @Override
    public List<TaskInstanceHourStatDO> statTaskByHour(TaskInstanceQuery taskInstanceQuery) {
        return noTasks(taskInstanceQuery) ? CollectionUtils.emptyList() : taskInstanceStatMapper.statByHour(taskInstanceQuery);
    }

    /**
     * The tenant's live tasks whose plugin config holds "isolate": true (or "true").
     */
    @Override
    public List<Long> selectIsolateTask(String tenantId) {
        TaskQuery query = new TaskQuery();
        query.setTenantId(Objects.requireNonNull(tenantId, "tenantId"));
        return taskService.queryTask(query).stream()
                .filter(task -> task.getPluginConfig() != null && Boolean.parseBoolean(String.valueOf(task.getPluginConfig().get(ISOLATE))))
                .map(Task::getId).collect(Collectors.toList());
    }

    private static boolean noTasks(TaskInstanceQuery query) {
        return query.getTaskIds() != null && query.getTaskIds().isEmpty();
    }
}
