package com.rallavex.tse.core.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import lombok.Data;

/**
 * Connection settings of a datasource.
 */
@Data
public class DatasourceConfig {

    private Long id;

    private String name;

    private String type;

    private String connectionUrl;

    private String username;

    private String password;

    private JSONObject properties;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
