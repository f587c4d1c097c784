package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A partition of a dataset that a task instance produced.
 */
@Data
@TableName(value = "ts_dataset_partition_instance", autoResultMap = true)
public class DatasetPartitionInstance {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long datasetId;

    private Long taskId;

    private Long taskInstanceId;

    /**
     * The partition key; its column is partition_key because partition is a reserved word (the result
     * map above keeps selects from aliasing the column to it).
     */
    @TableField("partition_key")
    private String partition;

    private String partitionValue;

    private Integer version;

    private Boolean isReflection;

    private Date gmtCreate;
}
