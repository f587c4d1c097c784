/*
 * Tracks, for one tenant and resource group, when the queue was last pulled and its waiting and
 * total task counts, with audit fields.
 */
package com.rallavex.tse.core.model;

import java.util.Date;

import lombok.Data;

/**
 * The queue of one tenant and resource group.
 */
@Data
public class TaskQueue {

    private Long id;

    private String tenantId;

    private Long resourceGroupId;

    private Date lastPullTime;

    private Integer waitTaskCnt;

    private Integer totalTaskCnt;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
