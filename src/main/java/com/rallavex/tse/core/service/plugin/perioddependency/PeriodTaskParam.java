/*
 * Carries period-dependency params as a list of JSON objects; PeriodDependencyManager stores it as
 * JSON on each period instance it writes, parses it back from upstream instances and merges the
 * lists.
 */
package com.rallavex.tse.core.service.plugin.perioddependency;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 前置节点的周期，其所有对应的PDS分区信息
 */
@Data
public class PeriodTaskParam implements Serializable {

    private static final long serialVersionUID = -3619008860848158927L;

    /**
     * Starts empty, so flatPeriodTaskParams can add to it on a fresh instance.
     */
    private List<JSONObject> params = new ArrayList<>();

    @Data
    public static class PdsPartitionParam implements Serializable{

        private static final long serialVersionUID = -8725062594625310070L;
        private Long processInstanceId;
        private List<JSONObject> partitions;

        private String guid;
        private String partitionField;
    }


}
