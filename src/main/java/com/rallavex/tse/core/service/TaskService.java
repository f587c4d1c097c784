package com.rallavex.tse.core.service;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.MultiAddTask;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.tse.core.model.TaskModel;

import java.util.List;
import java.util.Map;

/**
 * @description: 任务服务接口
 */
public interface TaskService {

    /**
     * 创建任务
     *
     * @param taskModel
     */
    void saveTask(TaskModel taskModel);

    /**
     * 更新任务
     *
     * @param taskModel
     */
    int updateTask(TaskModel taskModel);

    /**
     * 更新基本任务信息
     *
     * @param task
     * @return
     */
    int updateTask(Task task);

    /**
     * 删除任务
     *
     * @param taskModel
     */
    int deleteTask(TaskModel taskModel);

    /**
     * 查询任务详情
     *
     * @param taskId
     * @return
     */
    TaskModel getTaskModelById(Long taskId);

    /**
     * 更新任务前向拓扑配置
     *
     * @param taskId
     * @param taskRelationList
     */
    int updateTaskPreRelation(Long taskId, List<TaskRelation> taskRelationList);

    /**
     * 根据 id 列表查询任务
     *
     * @param taskIds
     * @return
     */
    List<Task> listByTaskIds(List<Long> taskIds);


    /**
     * 根据id查询任务
     *
     * @param taskId
     * @return
     */
    Task getTaskById(Long taskId);


    /**
     * 根据guid查询任务
     *
     * @param tenantId
     * @param guid
     * @return
     */
    Task getTaskByGuid(String tenantId, String guid);

    /**
     * 更新任务调度配置信息
     *
     * @param taskId
     * @param type
     * @param scheduleConfig
     */
    int updateTaskScheduleConfig(Long taskId, Byte type, ScheduleConfig scheduleConfig);

    /**
     * 删除任务
     *
     * @param tasks
     */
    int deleteTasks(List<Task> tasks);

    /**
     * 任务列表页面
     *
     * @param page
     * @param taskQuery
     * @return
     */
    Page<Task> pageTask(Page<Task> page, TaskQuery taskQuery);

    /**
     * 根据query查询任务
     *
     * @param taskQuery
     * @return
     */
    List<Task> queryTask(TaskQuery taskQuery);

    /**
     * 根据外部ID查询模型
     *
     * @param tenantId
     * @param guid
     * @return
     */
    TaskModel getTaskModelByGuid(String tenantId, String guid);


    /**
     * 获取调度的配置
     * @param taskId
     * @return
     */
    ScheduleConfig getScheduleConfig(Long taskId);

    /**
     * 批量创建任务
     *
     * @param multiAddTask
     * @return 返回一个 alias-> taskId 的map 集合
     */
    Map<String, Long> multiAddTask(MultiAddTask multiAddTask);
}
