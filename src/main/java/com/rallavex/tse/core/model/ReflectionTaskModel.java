package com.rallavex.tse.core.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import lombok.Data;

/**
 * Binds a reflection of a dataset to the task that builds it.
 */
@Data
public class ReflectionTaskModel {

    private Long id;

    private Long taskId;

    private String reflectionId;

    private String datasetGuid;

    private JSONObject data;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;
}
