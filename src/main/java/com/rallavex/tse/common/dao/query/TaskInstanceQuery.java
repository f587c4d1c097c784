package com.rallavex.tse.common.dao.query;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Filter of the task instance statistics; a null field does not filter.
 */
@Data
public class TaskInstanceQuery {

    private String tenantId;

    private List<Long> taskIds;

    private String taskType;

    private Date startTime;

    private Date endTime;
}
