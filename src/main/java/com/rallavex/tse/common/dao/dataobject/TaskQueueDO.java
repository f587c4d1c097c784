/*
 * One ts_task_queue row per tenant and resource group, with two item counts that
 * TaskQueueMapper.listWithCntByTenantId fills from subqueries.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * The queue of one tenant and resource group.
 */
@Data
@TableName("ts_task_queue")
public class TaskQueueDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String tenantId;

    private Long resourceGroupId;

    /**
     * listNotEmpty orders queues with equal top item priority by this value, oldest first.
     */
    private Date lastPullTime;

    /**
     * Filled by listWithCntByTenantId with the number of items in the given wait status;
     * totalTaskCnt counts all items.
     */
    private Integer waitTaskCnt;

    private Integer totalTaskCnt;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
