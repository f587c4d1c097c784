package com.rallavex.tse.core.model;

import lombok.Data;

/**
 * Count of queued tasks of one tenant and resource group.
 */
@Data
public class TaskQueueStat {

    private String tenantId;

    private Long resourceGroupId;

    private Integer taskCnt;
}
