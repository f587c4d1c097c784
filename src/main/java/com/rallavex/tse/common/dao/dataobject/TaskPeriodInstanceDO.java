/*
 * One ts_task_period_instance row for a period that a task instance ran for. periodType names a
 * PluginConfigDTO.PeriodType, whose refine gives the start of the hour, day or month.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A period a task instance has run for.
 */
@Data
@TableName("ts_task_period_instance")
public class TaskPeriodInstanceDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long taskId;

    private String guid;

    private Long taskInstanceId;

    /**
     * When the value comes from PeriodType.refine, its hour, day or month boundary is taken in the
     * system default time zone.
     */
    private Date period;

    /**
     * PluginConfigDTO.PeriodType name.
     */
    private String periodType;

    /**
     * JSON text.
     */
    private String param;

    private String createOperator;

    private Date gmtCreate;
}
