/*
 * Keeps master and worker nodes alive in a shared node table. Workers call onWorkRegister and
 * onWorkUnRegister to add or remove their row. After injection, afterPropertiesSet builds this
 * master's identity and schedules refreshClusterNode at the heartbeat interval. Each refresh
 * stamps this master's row, deletes masters whose heartbeat is older than the connection timeout,
 * and lets only the surviving master with the smallest id ping every worker over HTTP, deleting
 * workers silent past the timeout. Other methods query workers for status and running tasks, and
 * syncWorkTaskInstance stops tasks a worker still runs although the database records them as
 * finished.
 */
package com.rallavex.tse.core.service.cluster;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.IpUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.common.util.executor.TseDefaultThreadFactory;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.model.cluster.NodeInfo;
import com.rallavex.tse.core.model.cluster.NodeStatus;
import com.rallavex.tse.core.model.worker.WorkerTaskStatus;
import com.rallavex.tse.core.service.ClusterNodeService;
import com.rallavex.tse.core.service.TaskInstanceService;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;
import com.dtflys.forest.Forest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class MasterClusterManager implements InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(MasterClusterManager.class);
    /**
     * Forest HTTP proxy built in the constructor rather than injected; every worker call goes
     * through it, with the worker's host as the URL prefix.
     */
    private final WorkerClient workerClient;

    @Resource
    private MasterClusterConfig masterClusterConfig;

    @Resource
    private ClusterNodeService clusterNodeService;

    @Resource
    private TaskInstanceService taskInstanceService;

    @Resource
    private TaskService taskService;

    @Resource
    private RestTemplate restTemplate;

    /**
     * Set in afterPropertiesSet and null before then; the scheduled refresh and every heartbeat
     * body depend on it, so initialization must come first.
     */
    private NodeInfo localNodeInfo;

    /**
     * The refresh is the only task scheduled here, with a fixed delay, so two refresh rounds never
     * run at the same time.
     */
    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(2, new TseDefaultThreadFactory("Master-Cluster"));

    public MasterClusterManager() {
        this.workerClient = Forest.client(WorkerClient.class);
    }

    /**
     * Upserts a worker keyed by ip and port. A repeat registration reuses the existing row,
     * keeping its id and data, and only refreshes the heartbeat time, so duplicates never add a
     * second row.
     */
    public void onWorkRegister(NodeInfo nodeInfo) {
        ClusterNode workerNode = clusterNodeService.selectByIpAndPort(nodeInfo.getIp(), nodeInfo.getPort());

        if (Objects.isNull(workerNode)) {
            workerNode = new ClusterNode();
            workerNode.setIp(nodeInfo.getIp());
            workerNode.setPort(nodeInfo.getPort());
            workerNode.setType(nodeInfo.getType());
            workerNode.setData(new JSONObject());
        }
        // Stamping the time here gives a newly registered worker a full connection timeout before
        // doHeartBeat may delete it.
        workerNode.setLastHeartbeatTime(new Date());
        clusterNodeService.saveOrUpdateClusterNode(workerNode);

        log.info("worker :{} registered", nodeInfo);
    }

    /**
     * Looks the worker up by ip and port; an unknown worker is a no-op.
     */
    public void onWorkUnRegister(NodeInfo nodeInfo) {
        log.info("worker :{} unregistered", nodeInfo);
        ClusterNode workerNode = clusterNodeService.selectByIpAndPort(nodeInfo.getIp(), nodeInfo.getPort());

        if (Objects.nonNull(workerNode)) {
            clusterNodeService.delete(workerNode.getId());
        }
    }


    public List<ClusterNode> listWorkClusterNode() {
        return clusterNodeService.listNodes().stream().filter(node -> Objects.equals(node.getType(), NodeInfo.Type.WORKER)).collect(Collectors.toList());
    }

    /**
     * A single failed ping does not drop a worker: it is deleted only once its last successful
     * heartbeat is older than connectionTimeout. For example, with the 30000 ms timeout and 5000
     * ms interval, a worker last seen at t0 survives failed pings at t0+5 s through t0+30 s (30000
     * is not > 30000) and is removed on the next failure, about t0+35 s, plus request time.
     */
    private void doHeartBeat(ClusterNode workerNode) {
        boolean isLive = this.heartBeatWithWorker(workerNode);
        if (isLive) {
            workerNode.setLastHeartbeatTime(new Date());
            clusterNodeService.saveOrUpdateClusterNode(workerNode);
        } else if (System.currentTimeMillis() - workerNode.getLastHeartbeatTime().getTime() > masterClusterConfig.getConnectionTimeout()) {
            log.info("worker :{} is disconnected", workerNode);
            this.onWorkerDisconnected(workerNode);
        }
    }

    /**
     * Returns true whenever the call returns without throwing, because the response content is
     * never inspected. Any exception, including a timeout, is logged and counts as not live.
     */
    private boolean heartBeatWithWorker(ClusterNode workerNode) {
        try {
            workerClient.heartbeat(getHost(workerNode), localNodeInfo);
            return true;
        } catch (Exception e) {
            log.error("heartbeat error : {} ,{} " ,workerNode.getIp(),e.getMessage());
        }
        return false;
    }
    private String getHost(ClusterNode workerNode) {
        return workerNode.getHost();
    }

    /**
     * Re-reads the row by ip and port instead of deleting by the passed node's id, so a row
     * already removed is skipped.
     */
    private void onWorkerDisconnected(ClusterNode nodeInfo) {
        ClusterNode workerNode = clusterNodeService.selectByIpAndPort(nodeInfo.getIp(), nodeInfo.getPort());

        if (Objects.nonNull(workerNode)) {
            clusterNodeService.delete(workerNode.getId());
        }
    }


    /**
     * Runs after injection, so masterClusterConfig is available. The local identity is set before
     * scheduling, and the first refresh waits one heartbeat interval, which is used as both the
     * initial delay and the repeat delay.
     */
    @Override
    public void afterPropertiesSet() throws Exception {

        localNodeInfo = new NodeInfo();

        localNodeInfo.setIp(IpUtils.getLocalAddress());
        localNodeInfo.setType(NodeInfo.Type.MASTER);
        localNodeInfo.setPort(masterClusterConfig.getPort());

        log.info("start master node : {} ", localNodeInfo);

        // Exceptions are caught inside the task because one escaping a periodic task would
        // suppress all of its later runs.
        executorService.scheduleWithFixedDelay(() -> {
            try {
                this.refreshClusterNode();
            } catch (Exception e) {
                log.error("error occur when refresh cluster node", e);
            }
        }, masterClusterConfig.getConnectionHeartbeatIntervalMs(), masterClusterConfig.getConnectionHeartbeatIntervalMs(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void destroy() {
        // Stops future refresh runs; a round already in progress is allowed to finish.
        executorService.shutdown();
    }


    /**
     * For each worker, fetches its running tasks and loads those instances from the database in
     * one query. It then sends stop for every instance whose stored status is STOPPED, FAILED or
     * SUCCESS. Errors reaching a worker are not caught here, so one failure propagates to the
     * caller and ends the sweep.
     */
    public void syncWorkTaskInstance() {

        List<ClusterNode> clusterNodes = clusterNodeService.listNodes();
        List<ClusterNode> workers = clusterNodes.stream().filter(n -> Objects.equals(n.getType(), NodeInfo.Type.WORKER)).collect(Collectors.toList());
        for (ClusterNode worker : workers) {
            WorkerTaskStatus workTaskStatus = this.getWorkTaskStatus(worker.getId());
            List<TaskExecutionContext> runningTasks = workTaskStatus.getRunningTasks();
            if (CollectionUtils.isEmpty(runningTasks)) {
                continue;
            }
            // Keyed by task instance id, so each database record can be matched to the exact
            // context the worker reported.
            Map<Long, TaskExecutionContext> taskInstanceMap = StreamUtils.toMap(runningTasks, TaskExecutionContext::getTaskInstanceId);
            Page<TaskInstance> page = new Page<>();
            // The page size equals the number of ids, so a single page holds every matching
            // instance.
            page.setSize(taskInstanceMap.size());
            PageTaskInstanceQuery query = new PageTaskInstanceQuery();
            query.setIds(new ArrayList<>(taskInstanceMap.keySet()));
            Page<TaskInstance> taskInstancePage = taskInstanceService.pageTaskInstance(page, query);
            for (TaskInstance record : taskInstancePage.getRecords()) {
                // stop tasks still running on the worker although already finished in the database
                if (Objects.equals(record.getStatus(), TaskStatus.STOPPED.getValue())
                        || Objects.equals(record.getStatus(), TaskStatus.FAILED.getValue())
                        || Objects.equals(record.getStatus(), TaskStatus.SUCCESS.getValue())
                ) {
                    TaskExecutionContext runningTaskCtx = taskInstanceMap.get(record.getId());

                    // The worker gets back its own reported context, which identifies the task to
                    // stop.
                    RestResult<ExecutionResult> stop = workerClient.stop(worker.getHost(), runningTaskCtx);

                    log.error("stop task instance:{}", stop);
                }
            }
        }
    }

    /**
     * Maps each worker id to its running task list. A worker whose query fails is logged and left
     * out of the map, so callers get partial results instead of an exception.
     */
    public Map<Long, List<TaskExecutionContext>> getAllWorkTaskExecutionContexts() {
        List<ClusterNode> clusterNodes = clusterNodeService.listNodes();
        List<ClusterNode> workers = clusterNodes.stream().filter(n -> Objects.equals(n.getType(), NodeInfo.Type.WORKER)).collect(Collectors.toList());
        Map<Long, List<TaskExecutionContext>> taskExecutionContexts = new HashMap<>(workers.size());
        for (ClusterNode worker : workers) {
            try {
                WorkerTaskStatus workTaskStatus = this.getWorkTaskStatus(worker.getId());
                List<TaskExecutionContext> runningTasks = workTaskStatus.getRunningTasks();
                taskExecutionContexts.put(worker.getId(), runningTasks);
            } catch (Exception e) {
                log.error("get worker task status error", e);
            }
        }
        return taskExecutionContexts;
    }

    private void refreshClusterNode() {
        List<ClusterNode> clusterNodes = clusterNodeService.listNodes();
        List<ClusterNode> workers = clusterNodes.stream().filter(n -> Objects.equals(n.getType(), NodeInfo.Type.WORKER)).collect(Collectors.toList());

        List<ClusterNode> masters = clusterNodes.stream().filter(n -> Objects.equals(n.getType(), NodeInfo.Type.MASTER)).collect(Collectors.toList());

        // This master's row must match both port and ip; the first such row is used.
        ClusterNode localMasterNode = masters.stream().filter(cn -> Objects.equals(cn.getPort(), localNodeInfo.getPort()) && Objects.equals(localNodeInfo.getIp(), cn.getIp())).findFirst().orElse(null);
        if (Objects.isNull(localMasterNode)) {
            // A missing row is recreated with a fresh heartbeat and added to the list. This
            // happens on the first run, or after another master deleted this row as timed out.
            localMasterNode = createClusterNode();
            masters.add(localMasterNode);
        } else {
            // This object came from the masters list, so the new time also protects this master
            // from the pruning below.
            localMasterNode.setLastHeartbeatTime(new Date());
            clusterNodeService.saveOrUpdateClusterNode(localMasterNode);
        }

        // Every master prunes stale masters. Its own entry was just stamped and can never be
        // removed, so the list is never empty when get(0) runs.
        masters.removeIf(master -> {
            if ((System.currentTimeMillis() - master.getLastHeartbeatTime().getTime()) > masterClusterConfig.getConnectionTimeout()) {
                clusterNodeService.delete(master.getId());
                log.info("master node {} is down", master);
                return true;
            }
            return false;
        });
        // Sorting by id makes every master pick the same dispatcher from the same table. For
        // example, with live masters of ids 3 and 7, only master 3 pings the workers.
        masters.sort(Comparator.comparing(ClusterNode::getId));

        // only the live master with the smallest id sends heartbeats to the workers
        ClusterNode workerDispatcher = masters.get(0);
        // Compared by ip and port, not by reference: this node is the dispatcher exactly when the
        // first entry's address equals its own.
        if (Objects.equals(workerDispatcher.getIp(), localMasterNode.getIp()) && Objects.equals(workerDispatcher.getPort(), localMasterNode.getPort())) {
            for (ClusterNode worker : workers) {
                this.doHeartBeat(worker);
            }
        }
    }

    /**
     * Persists a new row for this master with the current time as its heartbeat, and returns the
     * same object that was saved.
     */
    private ClusterNode createClusterNode() {
        ClusterNode localNode = new ClusterNode();
        localNode.setIp(localNodeInfo.getIp());
        localNode.setPort(localNodeInfo.getPort());
        localNode.setType(localNodeInfo.getType());
        localNode.setData(new JSONObject());
        localNode.setLastHeartbeatTime(new Date());

        clusterNodeService.saveOrUpdateClusterNode(localNode);
        return localNode;
    }

    /**
     * Queries the node's host directly, without checking its type, and returns only the data part
     * of the reply.
     */
    public NodeStatus getNodeStatus(Long nodeId) {
        ClusterNode clusterNode = clusterNodeService.get(nodeId);
        RestResult<NodeStatus> status = workerClient.status(this.getHost(clusterNode));
        return status.getData();
    }

    /**
     * Only workers are queried remotely; any other node type gets a new WorkerTaskStatus without a
     * network call.
     */
    public WorkerTaskStatus getWorkTaskStatus(Long nodeId) {
        ClusterNode clusterNode = clusterNodeService.get(nodeId);

        if(Objects.equals(clusterNode.getType(), NodeInfo.Type.WORKER)){
            RestResult<WorkerTaskStatus> workerTaskStatusRestResult = workerClient.taskStatus(getHost(clusterNode));
            return workerTaskStatusRestResult.getData();
        }

        return new WorkerTaskStatus();
    }


    public MasterClusterConfig getMasterClusterConfig() {
        return masterClusterConfig;
    }

    public WorkerClient getWorkerClient() {
        return workerClient;
    }

    /**
     * Reflects one ping attempt only, with no timeout grace period and no update to the stored
     * heartbeat time.
     */
    public boolean isLive(ClusterNode clusterNode) {
        return this.heartBeatWithWorker(clusterNode);
    }
}
