package com.rallavex.tse.core.service;

import com.rallavex.tse.core.model.TaskQueue;
import com.rallavex.tse.core.model.TaskQueueItem;
import com.rallavex.tse.core.model.TaskQueueStat;

import java.util.Date;
import java.util.List;

/**
 * @description: 任务执行服务接口
 */
public interface TaskQueueService {

    /**
     * 获取非空的队列列表
     *
     * 队列任务数必须大于0，并且状态正常
     * 按优先级从高到低进行排序
     * @param excludedQueueIds 正在拉取的队列，不再列出
     * @param queueLimit
     * @return
     */
    List<TaskQueue> listNotEmptyQueue(List<Long> excludedQueueIds, int queueLimit);

    /**
     * 检查任务是否可以添加并加入到调度队列
     *
     * @param item
     */
    void add(TaskQueueItem item);

    /**
     * 从指定任务队列中获取任务，并锁住任务
     *
     * @param queueId
     * @param tenantId
     * @param resourceGroupId
     * @param taskLimit
     * @return
     */
    List<TaskQueueItem> pull(Long queueId, String tenantId, Long resourceGroupId, int taskLimit);

    /**
     * 删除调度任务
     *
     * @param item
     */
    void remove(TaskQueueItem item);

    /**
     * 列出租户的所有队列
     *
     * @param tenantId
     * @return
     */
    List<TaskQueue> listByTenantId(String tenantId);

    /**
     *  设置为执行状态
     * @param id
     */
    void setExecuting(Long id);

    /**
     * 批量设置为执行状态
     *
     * @param ids
     */
    @Deprecated
    void batchSetExecuting(List<Long> ids);

    /**
     * 认领需要运行的任务，用于返回理论上可以运行的任务id
     * @param items
     * @return
     */
    List<TaskQueueItem> claimExecuting(List<TaskQueueItem> items);


    /**
     * 统计租户的队列情况
     * @param tenantId
     * @return
     */
    List<TaskQueueStat> statTaskQueue(String tenantId);

    /**
     * 查询任务信息
     *
     * @param id
     * @return
     */
    TaskQueueItem getItemById(Long id);

    /**
     * 获取租户执行中的任务数
     *
     * @param tenantId
     * @return
     */
    int countExecutingByTenantId(String tenantId);

    /**
     * 获取租户在资源组执行中的任务数
     *
     * @param tenantId
     * @param resourceGroupId
     * @return
     */
    int countExecutingByTenantIdAndResourceGroupId(String tenantId, Long resourceGroupId);

    /**
     * 设置任务的优先级信息
     * @param item
     */
    void updateItem(TaskQueueItem item);


    /**
     * 通过任务和执行id查询信息
     * @param taskId
     * @param taskInstanceId
     * @return
     */
    TaskQueueItem getItemByTaskInstanceId(Long taskId,Long taskInstanceId);


    /**
     * 获取超过时间的运行中的任务列表
     * @param time
     * @return
     */
    List<TaskQueueItem> listExecutingTask(Date time,int limit);

    /**
     * 获取指定周期任务的任务执行信息
     * @param processInstanceId
     * @return
     */
    List<TaskQueueItem> listItemByProcessInstanceId(Long processInstanceId);
}
