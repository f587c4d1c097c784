/*
 * Holds the cluster timing settings and this server's port, filled by Spring from properties with
 * millisecond defaults. The master cluster manager reads the timeout, heartbeat interval and port
 * for its scheduling, liveness checks and own node identity.
 */
package com.rallavex.tse.core.service.cluster;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Component
public class MasterClusterConfig {
    /**
     * connection connectionTimeout : default 30 s
     */
    @Value("${cluster.connection.timeoutMs:30000}")
    int connectionTimeout;

    /**
     * connection register retry interval : default 60 s
     */
    @Value("${cluster.connection.registerRetryIntervalMs:60000}")
    int connectionRegisterRetryIntervalMs;

    /**
     * connection heartbeat interval : default 5 s
     */
    @Value("${cluster.connection.heartbeatIntervalMs:5000}")
    int connectionHeartbeatIntervalMs;

    /**
     * Defaults to an empty string when the property is absent; it is kept as a raw string here.
     */
    @Value("${cluster.workExtendTaskTypes:}")
    String workExtendTaskTypes;

    /**
     * Has no default, so startup fails if server.port is unset; the manager uses it as this
     * master's own port.
     */
    @Value("${server.port}")
    private int port;
}
