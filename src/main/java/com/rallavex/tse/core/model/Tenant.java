/*
 * Holds a tenant's business id next to its row id, a free-form JSON global config and a starmap
 * ProcessStrategy, with audit fields, through Lombok-generated accessors.
 */
package com.rallavex.tse.core.model;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ProcessStrategy;

import java.util.Date;

import lombok.Data;

/**
 * A tenant with its global config and process strategy.
 */
@Data
public class Tenant {

    private Long id;

    private String tenantId;

    private String name;

    private JSONObject globalConfig;

    private ProcessStrategy strategyConfig;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
