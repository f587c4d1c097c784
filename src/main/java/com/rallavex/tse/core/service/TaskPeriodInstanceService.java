package com.rallavex.tse.core.service;

import com.rallavex.tse.core.model.TaskPeriodInstance;

import java.util.Date;
import java.util.List;

/**
 * @description: 任务定时执行日志
 */
public interface TaskPeriodInstanceService {

    /**
     * 增加任务周期实例
     * @param instanceList
     */
    void addTaskPeriodInstance(List<TaskPeriodInstance> instanceList);


    /**
     * 批量查询任务周期实例
     * @param taskIds
     * @return
     */
    List<TaskPeriodInstance> findTaskPeriodInstance(List<Long> taskIds,List<Date> dataVersionList);


    /**
     * 查询任务周期实例
     * @param taskId
     * @return
     */
    TaskPeriodInstance findTaskPeriodInstance(Long taskId,Date dataVersion);


    /**
     * 获取指定的任务最大周期点
     * @param taskId
     * @return
     */
    TaskPeriodInstance getTaskLargestPeriod(Long taskId);



}
