/*
 * Checks what startup leaves in place: the local master node registers and keeps its heartbeat
 * fresh. The system complete-check task is also saved with a single interval schedule that is
 * switched on.
 */
package com.rallavex.tse;

import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.service.config.StarmapServiceFactory;
import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.model.cluster.NodeInfo;
import com.rallavex.tse.core.service.ClusterNodeService;
import com.rallavex.tse.core.service.task.alarm.CompleteCheckTask;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupTest extends TseTestBase {

    @Resource
    private ClusterNodeService clusterNodeService;

    @Resource
    private StarmapServiceFactory starmapServiceFactory;

    @Test
    void masterKeepsItsHeartbeatAndTheCompleteCheckTaskIsScheduled() throws Exception {
        // Waits up to 10 s for the master to register, then requires a later heartbeat time within
        // 5 s.
        ClusterNode master = await(this::localMaster, 10000);
        Date first = master.getLastHeartbeatTime();
        await(() -> localMaster().getLastHeartbeatTime().after(first), 5000);

        Task task = starmapServiceFactory.getTaskService().getByGuid(CompleteCheckTask.SYSTEM, CompleteCheckTask.TASK_GUID);
        assertEquals(CompleteCheckTask.RP_COMPLETE_CHECK_TASK_TYPE, task.getType());
        List<ScheduleConfig> schedules = starmapServiceFactory.getTaskScheduleService().listByTaskId(task.getId());
        assertEquals(1, schedules.size());
        assertEquals(TaskScheduleType.INTERVAL, schedules.get(0).getScheduleType());
        assertTrue(schedules.get(0).getSwitchFlag());
    }

    private ClusterNode localMaster() {
        // Picks the master on this context's `MASTER_PORT`, or null when no such node has
        // registered yet.
        return clusterNodeService.listNodes().stream()
                .filter(node -> node.getType() == NodeInfo.Type.MASTER && node.getPort() == MASTER_PORT).findFirst().orElse(null);
    }
}
