package com.rallavex.tse.common.dao.dataobject;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A node of the cluster: a master or a worker.
 */
@Data
@TableName("ts_cluster_node")
public class ClusterNodeDO {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String ip;

    private Integer port;

    /**
     * NodeInfo.Type name.
     */
    private String type;

    /**
     * JSON text.
     */
    private String data;

    private Date lastHeartbeatTime;
}
