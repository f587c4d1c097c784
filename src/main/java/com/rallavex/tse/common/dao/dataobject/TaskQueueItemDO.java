package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A task waiting in, or executing from, a queue.
 */
@Data
@TableName("ts_task_queue_item")
public class TaskQueueItemDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String tenantId;

    private Long taskId;

    private Long resourceGroupId;

    private Integer priority;

    /**
     * The execution context as JSON text.
     */
    private String data;

    private String processInstanceIds;

    private Integer status;

    private Long taskInstanceId;

    private String createOperator;

    private Date gmtCreate;
}
