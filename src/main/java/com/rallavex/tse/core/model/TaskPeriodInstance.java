package com.rallavex.tse.core.model;

import java.util.Date;

import lombok.Data;

/**
 * A period a task instance has run for.
 */
@Data
public class TaskPeriodInstance {

    private Long id;

    private Long taskId;

    private String guid;

    private Long taskInstanceId;

    private Date period;

    /**
     * A PluginConfigDTO.PeriodType name.
     */
    private String periodType;

    /**
     * JSON text.
     */
    private String param;

    private String createOperator;

    private Date gmtCreate;
}
