/*
 * A tenant's resource group as one ts_resource_group row. Rule and schedule settings are JSON
 * text, and deleteOperator and gmtDelete record who removed the group and when.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A resource group; deleted rows are kept with isDelete set.
 */
@Data
@TableName("ts_resource_group")
public class ResourceGroupDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String tenantId;

    private String name;

    private String description;

    private Integer matchPriority;

    /**
     * JSON text.
     */
    private String ruleConfig;

    /**
     * JSON text.
     */
    private String scheduleConfig;

    private String createOperator;

    private String updateOperator;

    private String deleteOperator;

    private Date gmtCreate;

    private Date gmtUpdate;

    private Date gmtDelete;

    /**
     * No logic-delete annotation is present, so MyBatis-Plus does not filter on this flag. Readers
     * that want only live groups must test it themselves.
     */
    private Boolean isDelete;
}
