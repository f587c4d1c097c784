/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.core.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.FastjsonTypeHandler;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The schedule of a process or of a single task. config is an {@link IntervalConfig} for INTERVAL
 * and the cron expression text for CRON.
 */
@Data
@TableName(value = "task_schedule", autoResultMap = true)
public class ScheduleConfig implements Serializable {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Long processId;
    private Long taskId;
    private Boolean switchFlag;
    private TaskScheduleType scheduleType;
    @TableField(typeHandler = FastjsonTypeHandler.class)
    private Object config;
    /** when the schedule fires next; kept by the scheduler */
    @JSONField(serialize = false)
    private Date nextFireTime;
    private String createOperator;
    private Date gmtCreate;
    private Date gmtUpdate;

    @JSONField(serialize = false)
    public IntervalConfig getIntervalConfig() {
        return config instanceof IntervalConfig ? (IntervalConfig) config : JSON.parseObject(JSON.toJSONString(config), IntervalConfig.class);
    }

    @JSONField(serialize = false)
    public String getCron() {
        return config == null ? null : config.toString();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class IntervalConfig implements Serializable {
        private TimeUnit timeUnit;
        private int interval;

        public long toMillis() {
            return timeUnit.seconds * 1000L * interval;
        }
    }

    public enum TimeUnit {
        SECOND(1), MINUTE(60), HOUR(3600), DAY(86400);

        private final long seconds;

        TimeUnit(long seconds) {
            this.seconds = seconds;
        }
    }
}
