package com.rallavex.tse.core.service.impl;

import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.biz.TaskScheduleBizService;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.tse.common.util.Assert;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.core.service.TaskQuartzScheduleService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.quartz.CronExpression;
import org.springframework.stereotype.Service;

/**
 * A task's schedules are the stand-in's schedule rows bound to the task; the scheduler fires those
 * switched on when their next fire time comes.
 */
@Service
public class TaskQuartzScheduleServiceImpl implements TaskQuartzScheduleService {

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    /**
     * Adds the schedule to the task's schedules; a switch flag not given is on. A missing task is
     * refused.
     */
    @Override
    public void addTaskSchedule(Long taskId, ScheduleConfig scheduleConfig) {
        Assert.notNull(starmapServiceFactory.getTaskService().getById(taskId), "task not exist: " + taskId);
        scheduleConfig.setId(null);
        scheduleConfig.setTaskId(taskId);
        if (scheduleConfig.getSwitchFlag() == null) {
            scheduleConfig.setSwitchFlag(true);
        }
        scheduleService().save(scheduleConfig);
    }

    /**
     * Sets the given switch flag on every schedule of the task, which must be the tenant's;
     * returns the schedules changed (0 for a task missing or of another tenant). A schedule
     * switched on fires next from now.
     */
    @Override
    public int switchTaskSchedule(String tenantId, Long taskId, ScheduleConfig scheduleConfig) {
        Task task = starmapServiceFactory.getTaskService().getById(taskId);
        if (task == null || !Objects.equals(tenantId, task.getTenantId())) {
            return 0;
        }
        List<ScheduleConfig> schedules = scheduleService().listByTaskId(taskId);
        for (ScheduleConfig schedule : schedules) {
            schedule.setSwitchFlag(scheduleConfig.getSwitchFlag());
            scheduleService().save(schedule);
        }
        return schedules.size();
    }

    /**
     * Deletes the task's schedule of the given id, or all the task's schedules when no id is given.
     */
    @Override
    public void deleteTaskSchedule(Long taskId, ScheduleConfig scheduleConfig) {
        scheduleService().listByTaskId(taskId).stream()
                .filter(schedule -> scheduleConfig == null || scheduleConfig.getId() == null || schedule.getId().equals(scheduleConfig.getId()))
                .forEach(schedule -> scheduleService().deleteSchedule(null, schedule, null));
    }

    /** The task's first schedule, or null. */
    @Override
    public ScheduleConfig getScheduleByTaskId(Long taskId) {
        List<ScheduleConfig> schedules = scheduleService().listByTaskId(taskId);
        return CollectionUtils.isEmpty(schedules) ? null : schedules.get(0);
    }

    @Override
    public int deleteTaskScheduleByTaskIds(List<Long> taskIdList) {
        return CollectionUtils.isEmpty(taskIdList) ? 0 : scheduleService().deleteByTaskIds(taskIdList);
    }

    /**
     * The next times after now of the task's CRON schedule; empty when the task has none.
     */
    @Override
    public List<Date> calFutureTriggerTime(Long taskId, Integer count) {
        List<Date> times = new ArrayList<>();
        ScheduleConfig cron = scheduleService().listByTaskId(taskId).stream()
                .filter(schedule -> schedule.getScheduleType() == TaskScheduleType.CRON).findFirst().orElse(null);
        if (cron == null || count == null) {
            return times;
        }
        CronExpression expression;
        try {
            expression = new CronExpression(cron.getCron());
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad cron expression: " + cron.getCron(), e);
        }
        for (Date time = expression.getNextValidTimeAfter(new Date()); time != null && times.size() < count;
             time = expression.getNextValidTimeAfter(time)) {
            times.add(time);
        }
        return times;
    }

    private TaskScheduleBizService scheduleService() {
        return starmapServiceFactory.getTaskScheduleService();
    }
}
