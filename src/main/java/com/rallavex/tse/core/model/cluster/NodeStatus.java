package com.rallavex.tse.core.model.cluster;

import java.util.Date;

import lombok.Data;

/**
 * What a worker reports of itself.
 */
@Data
public class NodeStatus {

    private String ip;

    private Integer port;

    private Integer runningTaskCnt;

    private Date startTime;
}
