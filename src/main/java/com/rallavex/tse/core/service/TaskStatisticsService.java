package com.rallavex.tse.core.service;

import com.rallavex.tse.common.dao.dataobject.TaskInstanceHourStatDO;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceStatusStatDO;
import com.rallavex.tse.common.dao.query.TaskInstanceQuery;

import java.util.List;

/**
 * @className TaskStatisticsService
 */
public interface TaskStatisticsService {

    /**
     * 统计任务运行状态
     *
     * @param taskInstanceQuery
     * @return
     */
    List<TaskInstanceStatusStatDO> statTaskByStatus(TaskInstanceQuery taskInstanceQuery);

    /**
     * 统计任务每小时执行数量
     *
     * @param taskInstanceQuery
     * @return
     */
    List<TaskInstanceHourStatDO> statTaskByHour(TaskInstanceQuery taskInstanceQuery);

    /**
     * 查询所有设置为只能执行固定资源组的任务
     * @param tenantId
     * @return
     */
    List<Long> selectIsolateTask(String tenantId);
}
