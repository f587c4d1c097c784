package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * Binds a reflection of a dataset to the task that builds it.
 */
@Data
@TableName("ts_reflection_task")
public class ReflectionTask {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long taskId;

    private String reflectionId;

    private String datasetGuid;

    /**
     * JSON text.
     */
    private String data;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
