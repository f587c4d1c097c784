package com.rallavex.tse.core.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import lombok.Data;

/**
 * A dataset known to the scheduler.
 */
@Data
public class Dataset {

    private Long id;

    private String datasetGuid;

    private JSONObject partitionInfo;

    private Type type;

    private String createOperator;

    private String updateOperator;

    private Date gmtCreate;

    private Date gmtUpdate;

    public enum Type {
        TABLE, VIEW
    }
}
