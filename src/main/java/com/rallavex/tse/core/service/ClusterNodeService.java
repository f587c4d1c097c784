package com.rallavex.tse.core.service;

import com.rallavex.tse.core.model.cluster.ClusterNode;

import java.util.List;

/**
 * (ClusterNode)表服务接口
 *
 */
public interface ClusterNodeService {

    /**
     * 更新执行节点信息
     * @param clusterNode
     * @return
     */
    int saveOrUpdateClusterNode(ClusterNode clusterNode);

    /**
     * 删除执行节点
     * @param id
     * @return
     */
    int delete(Long id);

    /**
     * 获取所有的执行节点列表信息
     * @return
     */
    List<ClusterNode> listNodes();

    /**
     * 获取指定节点的执行节点信息
     * @param ip
     * @param port
     * @return
     */
    ClusterNode selectByIpAndPort(String ip,int port);

    /**
     * 通过id获取集群信息
     */
    ClusterNode get(Long id);
}
