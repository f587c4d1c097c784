/*
 * Forwards every TaskProcessor call over REST to a single worker node, which WorkerClient
 * addresses by the node's host. The supported task types are fetched once in the constructor and
 * kept for the life of the object, so a worker's later type changes are seen only when a new
 * instance is built. Each call returns the worker's data on success and otherwise throws
 * RemoteTaskExecuteException with the error code and message.
 */
package com.rallavex.tse.core.service.task.remote;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.task.TaskProcessor;
import com.rallavex.tse.core.model.RemoteTaskExecuteException;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.service.cluster.WorkerClient;

import java.util.Set;

/**
 * 这个是一个远程调用的任务处理器，每一个任务都会与远程的一台机器进行绑定
 *
 */
public class RemoteTaskProcessor implements TaskProcessor {

    private WorkerClient workerClient;

    private ClusterNode clusterNode;

    private Set<String> supportTaskType;

    /**
     * Construction makes a network call and fails with RemoteTaskExecuteException when the worker
     * reports an error, so no instance exists for a worker whose types could not be read.
     */
    public RemoteTaskProcessor(WorkerClient workerClient, ClusterNode clusterNode) {
        this.workerClient = workerClient;
        this.clusterNode = clusterNode;
        RestResult<Set<String>> supported = workerClient.supportTaskType(clusterNode.getHost());
        if (supported.isSuccess()) {
            supportTaskType = supported.getData();
        } else {
            throw new RemoteTaskExecuteException(String.format("get worker support type error : %s - %s",
                    supported.getErrorCode(), supported.getErrorMsg()));
        }
    }

    @Override
    public Set<String> supportTaskType() {
        return supportTaskType;
    }


    /**
     * The answer comes from the worker, not from local state, and its Boolean payload is unboxed
     * on return.
     */
    @Override
    public boolean parallel(TaskExecutionContext taskExecutionContext) {
        RestResult<Boolean> rs = workerClient.parallel(clusterNode.getHost(), taskExecutionContext);
        if (rs.isSuccess()) {
            return rs.getData();
        } else {
            throw new RemoteTaskExecuteException(String.format("get worker support type error : %s - %s",
                    rs.getErrorCode(), rs.getErrorMsg()));
        }
    }

    /**
     * Asks the worker whether the task is done; the master keeps no task thread for remote tasks,
     * so this is their only completion signal.
     */
    @Override
    public ExecutionResult checkComplete(TaskExecutionContext tec) {
        RestResult<ExecutionResult> rs = workerClient.checkComplete(clusterNode.getHost(), tec);
        if (rs.isSuccess()) {
            return rs.getData();
        } else {
            throw new RemoteTaskExecuteException(String.format("get worker support type error : %s - %s",
                    rs.getErrorCode(), rs.getErrorMsg()));
        }
    }

    @Override
    public void after(TaskExecutionContext tec, ExecutionResult executionResult) {
        // Sends the context and the result together as one JSON body, under the keys tec and
        // result.
        JSONObject data = new JSONObject();
        data.put("tec", tec);
        data.put("result", executionResult);
        RestResult<Object> rs = workerClient.after(clusterNode.getHost(), data);
        if (rs.isSuccess()) {
            return;
        } else {
            throw new RemoteTaskExecuteException(String.format("get worker support type error : %s - %s",
                    rs.getErrorCode(), rs.getErrorMsg()));
        }
    }

    @Override
    public ExecutionResult stop(TaskExecutionContext tec) {
        // Stopping is left entirely to the worker, and its result is passed back as is.
        RestResult<ExecutionResult> rs = workerClient.stop(clusterNode.getHost(), tec);
        if (rs.isSuccess()) {
            return rs.getData();
        } else {
            throw new RemoteTaskExecuteException(String.format("get worker support type error : %s - %s",
                    rs.getErrorCode(), rs.getErrorMsg()));
        }
    }


    @Override
    public void init(TaskExecutionContext taskExecutionContext) {
        // A failed remote init throws out of ClusterTaskProcessorWrapper.init after the worker id
        // has already been written into the task parameters.
        RestResult<Object> rs = workerClient.init(clusterNode.getHost(), taskExecutionContext);
        if (rs.isSuccess()) {
            return;
        } else {
            throw new RemoteTaskExecuteException(String.format("get worker support type error : %s - %s",
                    rs.getErrorCode(), rs.getErrorMsg()));
        }
    }

    @Override
    public ExecutionResult execute(TaskExecutionContext ctx) {
        // Blocks the caller until WorkerClient returns the worker's reply, either a result or an
        // error.
        RestResult<ExecutionResult> rs = workerClient.execute(clusterNode.getHost(), ctx);
        if (rs.isSuccess()) {
            return rs.getData();
        } else {
            throw new RemoteTaskExecuteException(String.format("get worker support type error : %s - %s",
                    rs.getErrorCode(), rs.getErrorMsg()));
        }
    }

    /**
     * Exposes the bound node so the wrapper can check its liveness and record the worker's id and
     * IP.
     */
    public ClusterNode getClusterNode() {
        return clusterNode;
    }
}
