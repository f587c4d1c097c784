package com.rallavex.tse.core.model.cluster;

import lombok.Data;

/**
 * Who a node is: its address and role.
 */
@Data
public class NodeInfo {

    private String ip;

    private Integer port;

    private Type type;

    public enum Type {
        MASTER, WORKER
    }
}
