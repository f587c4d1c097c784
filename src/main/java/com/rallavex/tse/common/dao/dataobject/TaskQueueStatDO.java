package com.rallavex.tse.common.dao.dataobject;

import lombok.Data;

/**
 * Count of queued tasks of one tenant and resource group; a query result, not a table.
 */
@Data
public class TaskQueueStatDO {

    private String tenantId;

    private Long resourceGroupId;

    private Integer taskCnt;
}
