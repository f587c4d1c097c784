/*
 * Exposes two POST endpoints under /master/worker. Each reads a worker's NodeInfo from the JSON
 * body and hands it to MasterClusterManager, which adds or drops that worker.
 */
package com.rallavex.tse.core.service.cluster;

import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.cluster.NodeInfo;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Where workers register with the master and leave it.
 */
@RestController
@RequestMapping("/master/worker")
public class MasterClusterController {

    @Resource
    private MasterClusterManager masterClusterManager;

    @PostMapping("/register")
    public RestResult<Object> register(@RequestBody NodeInfo nodeInfo) {
        masterClusterManager.onWorkRegister(nodeInfo);
        // Answers success with null data once the manager returns; an exception thrown by the
        // manager is not caught here.
        return RestResult.success(null);
    }

    @PostMapping("/unregister")
    public RestResult<Object> unregister(@RequestBody NodeInfo nodeInfo) {
        masterClusterManager.onWorkUnRegister(nodeInfo);
        return RestResult.success(null);
    }
}
