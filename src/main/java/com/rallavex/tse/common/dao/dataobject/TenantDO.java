/*
 * A tenant as one ts_tenant row: a database id, the tenantId string that queue and resource rows
 * store, a name and two JSON config texts.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A tenant with its global and strategy config.
 */
@Data
@TableName("ts_tenant")
public class TenantDO {

    /**
     * Separate from tenantId, the key the other tables refer to.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private String tenantId;

    private String name;

    /**
     * JSON text.
     */
    private String globalConfig;

    /**
     * JSON text.
     */
    private String strategyConfig;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
