/*
 * Checks how workers join and leave the master's cluster. Two worker processes are started on
 * distinct ports and looked up by IP and port. For the first one the test checks its heartbeat and
 * the master's view of it. A forcibly killed worker must stay listed until its heartbeat is stale.
 * A normally stopped worker must be gone by the time its process exits.
 */
package com.rallavex.tse;

import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.model.cluster.NodeInfo;
import com.rallavex.tse.core.service.cluster.MasterClusterManager;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClusterTest extends TseTestBase {

    @Resource
    private MasterClusterManager masterClusterManager;

    @Test
    void workersRegisterAnswerAndLeave() throws Exception {
        Process killed = startWorker(MASTER_PORT, MASTER_PORT + 101);
        Process stopped = startWorker(MASTER_PORT, MASTER_PORT + 102);
        try {
            ClusterNode worker = await(() -> clusterNodeService.selectByIpAndPort("127.0.0.1", MASTER_PORT + 101), 10000);
            assertEquals(NodeInfo.Type.WORKER, worker.getType());
            Date registered = worker.getLastHeartbeatTime();
            // The heartbeat time must move past the registration time within five seconds.
            await(() -> clusterNodeService.get(worker.getId()).getLastHeartbeatTime().after(registered), 5000);
            assertEquals(MASTER_PORT + 101, masterClusterManager.getNodeStatus(worker.getId()).getPort());
            assertTrue(masterClusterManager.getWorkTaskStatus(worker.getId()).getRunningTasks().isEmpty());

            ClusterNode other = await(() -> clusterNodeService.selectByIpAndPort("127.0.0.1", MASTER_PORT + 102), 10000);
            // destroyForcibly ends the worker without letting it deregister, and waitFor makes
            // sure it has stopped before timing starts.
            killed.destroyForcibly().waitFor();
            // Falls back to the registration time if the row is already gone.
            Date lastHeartbeat = Optional.ofNullable(clusterNodeService.get(worker.getId())).map(ClusterNode::getLastHeartbeatTime).orElse(registered);
            // gone once its last heartbeat is older than the connection timeout, not before
            await(() -> clusterNodeService.get(worker.getId()) == null, 10000);
            // At least four seconds lie between the last heartbeat and the removal.
            assertTrue(System.currentTimeMillis() - lastHeartbeat.getTime() >= 4000);
            // Removing the killed worker must leave the other one listed.
            assertNotNull(clusterNodeService.get(other.getId()));

            stopped.destroy();
            stopped.waitFor();
            // This is checked right after the exit with no waiting, so a normal stop must
            // deregister before the process ends.
            assertNull(clusterNodeService.get(other.getId()));
        } finally {
            // Both processes are killed even after a failed assertion, so none outlives the test.
            killed.destroyForcibly();
            stopped.destroyForcibly();
        }
    }
}
