/*
 * Implements TaskProcessor by sending each lifecycle call either to a RemoteTaskProcessor bound to
 * a worker cluster node or to a local processor registered by task type. At init, route picks a
 * random live worker that supports the type, or falls back to the local processor. computeWhenInit
 * then writes the chosen worker's id and IP into the task instance parameters. Later calls read
 * that id back through getTaskProcessor and look up the same worker in workerTaskTypeCache, which
 * route fills and prunes. Local executions run as TaskThreads from the inherited
 * ConcurrentTaskManager, and checkComplete and stop find them again through getTaskThread.
 */
package com.rallavex.tse.core.service.task.remote;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.tse.base.task.ConcurrentTaskManager;
import com.rallavex.tse.base.task.TaskThread;
import com.rallavex.tse.common.util.executor.TseDefaultThreadFactory;
import com.rallavex.tse.core.model.RemoteTaskExecuteException;
import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.service.cluster.MasterClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes tasks either to a remote worker or to a local task processor.
 */
public class ClusterTaskProcessorWrapper extends ConcurrentTaskManager implements TaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(ClusterTaskProcessorWrapper.class);

    /**
     * task type -> task processor
     */
    private final Map<String, TaskProcessor> internalTaskProcessorMap = new HashMap<>();

    /**
     * work extend types
     */
    private final Set<String> workExtendTaskTypes = new HashSet<>();

    /**
     * worker id -> taskProcessor
     */
    private final Map<Long, RemoteTaskProcessor> workerTaskTypeCache = new ConcurrentHashMap<>();

    private final MasterClusterManager masterClusterManager;

    /**
     * Parameter keys written by computeWhenInit; within this class only WORKER_CLUSTER_ID is read
     * back, and WORKER_IP is stored alongside it.
     */
    public static final String WORKER_CLUSTER_ID = "workerClusterId";

    public static final String WORKER_IP = "workerIp";


    public ClusterTaskProcessorWrapper(MasterClusterManager masterClusterManager) {
        super(new TseDefaultThreadFactory("Master-Task"));
        this.masterClusterManager = masterClusterManager;
    }

    /**
     * Throws UnsupportedOperationException for an unregistered type instead of returning null, so
     * every local fallback in route fails loudly for a type that no local processor handles.
     */
    private TaskProcessor getNativeTaskProcessor(TaskExecutionContext ctx) {

        TaskProcessor taskProcessor = internalTaskProcessorMap.get(ctx.getTaskType());
        if (Objects.isNull(taskProcessor)) {
            throw new UnsupportedOperationException(String.format("task type %s is not support",
                    ctx.getTaskType()));
        }
        return taskProcessor;
    }

    /**
     * Picks a live worker supporting the task type, falling back to the local processor.
     */
    public TaskProcessor route(TaskExecutionContext ctx) {

        List<ClusterNode> clusterNodes = masterClusterManager.listWorkClusterNode();
        if (CollectionUtils.isEmpty(clusterNodes)) { // 没开启cluster模式，走本地
            return getNativeTaskProcessor(ctx);
        }

        List<RemoteTaskProcessor> enableSupportRemotes = new ArrayList<>(clusterNodes.size());
        for (ClusterNode clusterNode : clusterNodes) {
            try {
                // Reuses one RemoteTaskProcessor per node id. Its constructor asks the worker for
                // its task types over REST. If that throws, computeIfAbsent stores nothing, the
                // node is logged and skipped, and the next route call tries it again.
                RemoteTaskProcessor taskProcessor = workerTaskTypeCache.computeIfAbsent(clusterNode.getId(),
                        id -> new RemoteTaskProcessor(masterClusterManager.getWorkerClient(), clusterNode));
                if (taskProcessor.supportTaskType().contains(ctx.getTaskType())) {
                    enableSupportRemotes.add(taskProcessor);
                }
            } catch (Exception e) {
                log.error("create remote task processor error :" + clusterNode, e);
            }
        }

        // No worker supports this type, so the local processor is used, and that throws if no
        // local one exists either.
        if (CollectionUtils.isEmpty(enableSupportRemotes)) {
            return getNativeTaskProcessor(ctx);
        }

        RemoteTaskProcessor chosenRemoteProcessor = null;

        // Each pass either returns or removes one candidate, so the loop ends after at most as
        // many passes as there were candidates: with 3 candidates and only one live, there are at
        // most 3 liveness checks.
        while (true) {

            // 选择一个可用的worker
            chosenRemoteProcessor = loadBalance(enableSupportRemotes);
            if (chosenRemoteProcessor == null) {
                return getNativeTaskProcessor(ctx);
            }

            boolean isLive = masterClusterManager.isLive(chosenRemoteProcessor.getClusterNode());
            if (isLive) {
                return chosenRemoteProcessor;
            }

            // 清理无用的数据
            workerTaskTypeCache.remove(chosenRemoteProcessor.getClusterNode().getId());
            // Dead workers are also evicted from the cache, so a task bound to this node id later
            // gets RemoteTaskExecuteException from getTaskProcessor rather than a stale processor.
            enableSupportRemotes.remove(chosenRemoteProcessor);
        }
    }

    /**
     * 在任务初始化的时候调用
     *
     * @param ctx ExecutionContext
     * @return task processor
     */
    public TaskProcessor computeWhenInit(TaskExecutionContext ctx) {
        // Must run before execute, checkComplete, after and stop, since those find a remote worker
        // only through the parameters written here; a task routed locally gets no parameters, so
        // its later calls stay local.
        TaskProcessor routeTaskProcessor = route(ctx);
        if (routeTaskProcessor instanceof RemoteTaskProcessor) {
            // 设置参数
            ctx.getTaskInstance().getParam().put(WORKER_CLUSTER_ID,
                    ((RemoteTaskProcessor) routeTaskProcessor).getClusterNode().getId());

            ctx.getTaskInstance().getParam().put(WORKER_IP,
                    ((RemoteTaskProcessor) routeTaskProcessor).getClusterNode().getIp());
        }
        return routeTaskProcessor;
    }

    /**
     * 在任务执行之前调用
     *
     * @param ctx ExecutionContext
     * @return task processor
     */
    public TaskProcessor getTaskProcessor(TaskExecutionContext ctx) {

        Map<String, Object> param = ctx.getTaskInstance().getParam();
        if (Objects.nonNull(param)) {
            Object workerClusterId = param.get(WORKER_CLUSTER_ID);
            if (Objects.nonNull(workerClusterId)) {
                // Going through toString and parseLong accepts the id whether it was stored as a
                // Long or as text: "42" becomes 42L.
                RemoteTaskProcessor taskProcessor = workerTaskTypeCache.get(Long.parseLong(workerClusterId.toString()));
                // A bound task never falls back to local execution; if the worker's cache entry is
                // gone, for example because route evicted it as not live, the call fails.
                if (taskProcessor == null) {
                    throw new RemoteTaskExecuteException(
                            String.format("remote worker [%s] is invalid ", workerClusterId));
                }
                return taskProcessor;
            }
        }
        return getNativeTaskProcessor(ctx);
    }


    private RemoteTaskProcessor loadBalance(List<RemoteTaskProcessor> enableSupportRemotes) {
        if (enableSupportRemotes.isEmpty()) {
            return null;
        }
        // Math.random returns a value in [0, 1), so the floored product is always a valid index:
        // with 3 candidates, 0.7 * 3 = 2.1 picks index 2.
        double random = Math.random() * enableSupportRemotes.size();
        return enableSupportRemotes.get((int) Math.floor(random));
    }

    /**
     * 添加本地任务处理器
     *
     * @param internalTaskProcessors task processors
     */
    public void addTaskProcessors(List<TaskProcessor> internalTaskProcessors) {
        for (TaskProcessor taskProcessor : internalTaskProcessors) {
            Set<String> types = taskProcessor.supportTaskType();
            for (String type : types) {

                // When two processors claim a type, the one registered last wins; the warning
                // names the processor being replaced.
                if (internalTaskProcessorMap.containsKey(type)) {
                    log.warn("task type : [{}] already support by task processor :{}",
                            type, internalTaskProcessorMap.get(type));
                }

                internalTaskProcessorMap.put(type, taskProcessor);
            }
        }
    }


    public void addWorkExtendTaskTypes(Collection<String> workExtendTaskTypes) {
        this.workExtendTaskTypes.addAll(workExtendTaskTypes);
    }

    /**
     * Union of the types handled locally and the extra types added through addWorkExtendTaskTypes.
     * An extend-only type can run only on a live worker, because the local fallback throws for it.
     */
    @Override
    public Set<String> supportTaskType() {

        Set<String> supportTypes = new HashSet<>();
        supportTypes.addAll(internalTaskProcessorMap.keySet());
        supportTypes.addAll(workExtendTaskTypes);
        return supportTypes;
    }

    @Override
    public void init(TaskExecutionContext taskExecutionContext) {
        TaskProcessor taskProcessor = computeWhenInit(taskExecutionContext);
        taskProcessor.init(taskExecutionContext);
    }

    @Override
    public ExecutionResult execute(TaskExecutionContext taskExecutionContext) {

        TaskProcessor taskProcessor = getTaskProcessor(taskExecutionContext);
        // Remote execution is a direct REST call; only local processors run on a separate task
        // thread.
        if (taskProcessor instanceof RemoteTaskProcessor) {
            return taskProcessor.execute(taskExecutionContext);
        }
        // Exceptions thrown by the processor become a failed result inside the callable, so the
        // thread completes normally instead of raising them through get.
        TaskExecuteCallable<ExecutionResult> executeCallable = new TaskExecuteCallable<>(taskExecutionContext, () -> {
            try {
                return taskProcessor.execute(taskExecutionContext);
            } catch (Exception e) {
                log.error("do execute error", e);
                return ExecutionResult.failed().errorMsg(e.getMessage()).build();
            }
        });
        TaskThread taskThread = execute(taskExecutionContext, executeCallable);

        try {
            return taskThread.get();
        } catch (ExecutionException e) {
            return ExecutionResult.failed().errorMsg(e.getMessage()).build();

        } catch (CancellationException e) {
            log.info("task thread is cancelled:{}", taskExecutionContext.getTaskInstanceId());
            return ExecutionResult.stopped().errorMsg(e.getMessage()).build();
        } catch (InterruptedException e) {
            // If the task thread has been cancelled by the time the wait is interrupted, the
            // result is stopped; otherwise it is failed.
            if (taskThread.isCancelled()) {
                return ExecutionResult.stopped().errorMsg(e.getMessage()).build();
            }
            return ExecutionResult.failed().errorMsg(e.getMessage()).build();
        }
    }

    @Override
    public boolean parallel(TaskExecutionContext tec) {
        // Routes afresh and writes no parameters, so the answer comes from whichever processor
        // route picks now, which need not be the worker bound at init.
        TaskProcessor taskProcessor = route(tec);
        return taskProcessor.parallel(tec);
    }

    @Override
    public ExecutionResult checkComplete(TaskExecutionContext tec) {
        TaskProcessor taskProcessor = getTaskProcessor(tec);
        if (taskProcessor instanceof RemoteTaskProcessor) {
            return taskProcessor.checkComplete(tec);
        }

        // A local task whose thread getTaskThread cannot find is reported as failed rather than as
        // still running.
        TaskThread task = getTaskThread(tec);
        if (Objects.isNull(task)) {
            return ExecutionResult.failed().errorMsg("no running task thread").build();
        }

        try {
            if (task.isDone()) {
                return task.get();
            }
            // A thread that is not finished gets a hangUp result at once, so checkComplete never
            // waits on a running local task.
            return ExecutionResult.hangUp().shouldCallback(false, 0).build();
        } catch (CancellationException e) {
            log.info("task thread is cancelled:{}", tec.getTaskInstanceId());
            return ExecutionResult.stopped().errorMsg(e.getMessage()).build();
        } catch (Exception e) {
            log.error("do checkComplete error", e);
            return ExecutionResult.failed().errorMsg(e.getMessage()).build();
        }
    }

    @Override
    public void after(TaskExecutionContext tec, ExecutionResult executionResult) {
        TaskProcessor taskProcessor = getTaskProcessor(tec);
        taskProcessor.after(tec, executionResult);
    }

    @Override
    public ExecutionResult stop(TaskExecutionContext tec) {
        TaskProcessor taskProcessor = getTaskProcessor(tec);
        if (taskProcessor instanceof RemoteTaskProcessor) {
            return taskProcessor.stop(tec);
        }
        TaskThread task = getTaskThread(tec);
        if (Objects.isNull(task)) {
            return taskProcessor.stop(tec);
        }

        // A thread that has already finished is not stopped again; the processor's stop is skipped
        // and a stopped result is returned.
        if (task.isDone()) {
            log.info("task instance is done: {}", tec.getTaskInstanceId());
            return ExecutionResult.stopped().errorMsg("task is already stopped").build();
        }

        try {
            // The processor's stop runs before the thread is interrupted through cancel(true). If
            // stop throws, cancel is skipped and the exception message comes back in a stopped
            // result.
            ExecutionResult stoppedResult = taskProcessor.stop(tec);
            task.cancel(true);
            return stoppedResult;
        } catch (Exception e) {
            log.error("do stop error", e);
            return ExecutionResult.stopped().errorMsg(e.getMessage()).build();
        }
    }

}
