/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.biz;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.config.StarmapSession;
import com.rallavex.starmap.service.mapper.ScheduleMapper;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.quartz.CronExpression;
import org.springframework.stereotype.Component;

/** Schedules of processes and tasks; each keeps the time it fires next. */
@Component
public class TaskScheduleBizService {
    @Resource
    private ScheduleMapper scheduleMapper;

    public void addScheduleConfig(StarmapSession session, List<ScheduleConfig> schedules, String operator) {
        for (ScheduleConfig schedule : schedules) {
            schedule.setId(null);
            schedule.setCreateOperator(operator);
            save(schedule);
        }
    }

    public void deleteSchedule(StarmapSession session, ScheduleConfig schedule, String operator) {
        scheduleMapper.deleteById(schedule.getId());
    }

    public List<ScheduleConfig> listByProcessId(Long processId) {
        return scheduleMapper.selectList(new QueryWrapper<ScheduleConfig>().eq("process_id", processId));
    }

    public List<ScheduleConfig> listByTaskId(Long taskId) {
        return scheduleMapper.selectList(new QueryWrapper<ScheduleConfig>().eq("task_id", taskId));
    }

    /** Inserts a schedule without id, else updates it; the next fire time counts from now. */
    public void save(ScheduleConfig schedule) {
        Date now = new Date();
        schedule.setGmtUpdate(now);
        schedule.setNextFireTime(nextFireTime(schedule, now));
        if (schedule.getId() == null) {
            schedule.setGmtCreate(now);
            scheduleMapper.insert(schedule);
        } else {
            scheduleMapper.updateById(schedule);
        }
    }

    public int deleteByTaskIds(List<Long> taskIds) {
        return taskIds.isEmpty() ? 0 : scheduleMapper.delete(new QueryWrapper<ScheduleConfig>().in("task_id", taskIds));
    }

    public int deleteByProcessId(Long processId) {
        return scheduleMapper.delete(new QueryWrapper<ScheduleConfig>().eq("process_id", processId));
    }

    /** Switched on schedules whose time has come. */
    public List<ScheduleConfig> listDue(Date now) {
        return scheduleMapper.selectList(new QueryWrapper<ScheduleConfig>().eq("switch_flag", true).le("next_fire_time", now));
    }

    /** Moves the schedule on to its next time; false when another node has already done so. */
    public boolean claim(ScheduleConfig schedule, Date next) {
        return scheduleMapper.update(null, new UpdateWrapper<ScheduleConfig>().eq("id", schedule.getId())
                .eq("next_fire_time", schedule.getNextFireTime()).set("next_fire_time", next)) == 1;
    }

    /** The first time after the given one that the schedule fires; null for a manual one. */
    public Date nextFireTime(ScheduleConfig schedule, Date after) {
        if (schedule.getScheduleType() == TaskScheduleType.INTERVAL) {
            return new Date(after.getTime() + schedule.getIntervalConfig().toMillis());
        }
        if (schedule.getScheduleType() == TaskScheduleType.CRON) {
            try {
                return new CronExpression(schedule.getCron()).getNextValidTimeAfter(after);
            } catch (ParseException e) {
                throw new IllegalArgumentException("bad cron expression: " + schedule.getCron(), e);
            }
        }
        return null;
    }
}
