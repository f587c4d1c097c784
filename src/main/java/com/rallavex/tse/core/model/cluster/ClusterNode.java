package com.rallavex.tse.core.model.cluster;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

import lombok.Data;

/**
 * A stored node of the cluster.
 */
@Data
public class ClusterNode {

    private Long id;

    private String ip;

    private Integer port;

    private NodeInfo.Type type;

    private JSONObject data;

    private Date lastHeartbeatTime;

    /**
     * The node's base URL, e.g. http://10.0.0.5:8080.
     */
    @JSONField(serialize = false)
    public String getHost() {
        return "http://" + ip + ":" + port;
    }
}
