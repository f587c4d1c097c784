/*
 * Declares the HTTP calls a master makes to a worker, turned into a client by Forest from these
 * annotations. Each method takes the worker's base host, substituted into the {host} URL prefix,
 * and returns the worker's reply wrapped in RestResult. The calls cover liveness, node and task
 * status, and a task's lifecycle from init and execute through parallel and completion checks,
 * after-processing and stop.
 */
package com.rallavex.tse.core.service.cluster;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.tse.base.log.CustomLogHandler;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.cluster.NodeInfo;
import com.rallavex.tse.core.model.cluster.NodeStatus;
import com.rallavex.tse.core.model.worker.WorkerTaskStatus;
import com.dtflys.forest.annotation.BaseRequest;
import com.dtflys.forest.annotation.Body;
import com.dtflys.forest.annotation.Get;
import com.dtflys.forest.annotation.LogEnabled;
import com.dtflys.forest.annotation.LogHandler;
import com.dtflys.forest.annotation.Post;
import com.dtflys.forest.annotation.Var;

import java.util.Set;

/**
 * Connect, read and overall timeouts are 2 * 60 * 1000 = 120000 ms each. A worker that never
 * answers can therefore hold the single refresh round for up to two minutes, far longer than the
 * 30000 ms default connection timeout.
 */
@BaseRequest(timeout = 2 * 60 * 1000, readTimeout = 2 * 60 * 1000, connectTimeout = 2 * 60 * 1000)
public interface WorkerClient {

    /**
     * Forest request logging is off for this call, which the dispatching master makes to every
     * worker on each refresh round.
     */
    @LogEnabled(false)
    @Post(url = "{host}/worker/heartbeat", contentType = "application/json")
    RestResult<Object> heartbeat(@Var("host") String host, @Body NodeInfo nodeInfo);

    @Get(url = "{host}/worker/status", contentType = "application/json")
    RestResult<NodeStatus> status(@Var("host") String url);

    @Get(url = "{host}/worker/task/status", contentType = "application/json")
    RestResult<WorkerTaskStatus> taskStatus(@Var("host") String url);

    /**
     * Task-related calls log through CustomLogHandler rather than Forest's default logging.
     */
    @LogHandler(CustomLogHandler.class)
    @Post(url = "{host}/worker/task/supportTaskType", contentType = "application/json")
    RestResult<Set<String>> supportTaskType(@Var("host") String host);


    @LogHandler(CustomLogHandler.class)
    @Post(url = "{host}/worker/task/init", contentType = "application/json")
    RestResult<Object> init(@Var("host") String host, @Body TaskExecutionContext taskContext);

    @LogHandler(CustomLogHandler.class)
    @Post(url = "{host}/worker/task/execute", contentType = "application/json")
    RestResult<ExecutionResult> execute(@Var("host") String host, @Body TaskExecutionContext taskContext);

    @LogHandler(CustomLogHandler.class)
    @Post(url = "{host}/worker/task/parallel", contentType = "application/json")
    RestResult<Boolean> parallel(@Var("host") String host, @Body TaskExecutionContext taskContext);

    @LogHandler(CustomLogHandler.class)
    @Post(url = "{host}/worker/task/checkComplete", contentType = "application/json")
    RestResult<ExecutionResult> checkComplete(@Var("host") String host, @Body TaskExecutionContext taskContext);

    @LogHandler(CustomLogHandler.class)
    @Post(url = "{host}/worker/task/after", contentType = "application/json")
    RestResult<Object> after(@Var("host") String host, @Body JSONObject data);

    @LogHandler(CustomLogHandler.class)
    @Post(url = "{host}/worker/task/stop", contentType = "application/json")
    RestResult<ExecutionResult> stop(@Var("host") String host, @Body TaskExecutionContext taskContext);


}
