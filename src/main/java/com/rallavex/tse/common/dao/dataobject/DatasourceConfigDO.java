/*
 * One ts_datasource_config row: a named datasource's connection URL, credentials and extra JSON
 * properties, each field mapped to its column by MyBatis-Plus.
 */
package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * Connection settings of a datasource.
 */
@Data
@TableName("ts_datasource_config")
public class DatasourceConfigDO {

    /**
     * Stays null until insert, when the database assigns it.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private String name;

    private String type;

    private String connectionUrl;

    private String username;

    /**
     * Mapped straight to its column; nothing in this class transforms the value.
     */
    private String password;

    /**
     * JSON text.
     */
    private String properties;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
