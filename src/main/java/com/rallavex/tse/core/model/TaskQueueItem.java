package com.rallavex.tse.core.model;

import java.util.Date;

import lombok.Data;

/**
 * A task waiting in, or executing from, a queue.
 */
@Data
public class TaskQueueItem {

    private Long id;

    private String tenantId;

    private Long taskId;

    private Long resourceGroupId;

    private Integer priority;

    /**
     * The execution context as JSON text.
     */
    private String data;

    /**
     * The process instance ids as TaskInstanceConverter writes them.
     */
    private String processInstanceIds;

    private Integer status;

    private Long taskInstanceId;

    private String createOperator;

    private Date gmtCreate;
}
