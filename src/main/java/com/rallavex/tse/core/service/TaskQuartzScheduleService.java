package com.rallavex.tse.core.service;

import com.rallavex.starmap.core.model.ScheduleConfig;

import java.util.Date;
import java.util.List;

/**
 * Manages cron-based trigger schedules keyed by task id. Add and delete take the ScheduleConfig
 * alongside the id, and switching a schedule also takes a tenant id. Bulk deletion works from a
 * task id list.
 */
public interface TaskQuartzScheduleService {

    /**
     * 增加任务调度 包含cron表达式的增加
     *
     * @param taskId
     * @param scheduleConfig
     */
    void addTaskSchedule(Long taskId, ScheduleConfig scheduleConfig);

    /**
     * 任务调度开关
     *
     * @param tenantId
     * @param taskId
     * @param scheduleConfig
     */
    int switchTaskSchedule(String tenantId, Long taskId, ScheduleConfig scheduleConfig);

    /**
     * 删除任务调度
     *
     * @param taskId
     * @param scheduleConfig
     */
    void deleteTaskSchedule(Long taskId, ScheduleConfig scheduleConfig);

    /**
     * 根据taskId获取schedule
     *
     * @param taskId
     * @return
     */
    ScheduleConfig getScheduleByTaskId(Long taskId);

    /**
     * 根据 taskId 删除任务调度 包含cron表达式的删除
     *
     * @param taskIdList
     */
    int deleteTaskScheduleByTaskIds(List<Long> taskIdList);

    /**
     * 返回cron表达式接下来一段时间的触发时间
     * 注意只能用于没有时间间隔的 cron 表达式，不能用于 cron表达式开启了时间间隔。否则需要自己解析
     *
     * @param taskId 任务id
     * @param count  计算多少个时间点
     * @return 接下来一段时间的触发时间
     */
    List<Date> calFutureTriggerTime(Long taskId, Integer count);
}
