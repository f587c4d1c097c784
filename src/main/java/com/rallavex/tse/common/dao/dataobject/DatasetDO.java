/*
 * One ts_dataset row, mapped by MyBatis-Plus; partitionInfo and type are held as text.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A dataset known to the scheduler.
 */
@Data
@TableName("ts_dataset")
public class DatasetDO {

    /**
     * Stays null until insert, when MyBatis-Plus fills it from the database's auto-increment key.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private String datasetGuid;

    /**
     * JSON text.
     */
    private String partitionInfo;

    /**
     * Dataset.Type name.
     */
    private String type;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
