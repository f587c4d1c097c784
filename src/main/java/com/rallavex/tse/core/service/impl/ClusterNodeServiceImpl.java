/*
 * Stores cluster nodes through a MyBatis-Plus mapper, converting between the ClusterNode model and
 * ClusterNodeDO rows with ClusterNodeConverter. A node is found by its id, or by its ip and port
 * when it has no id. This lets a node saved again without an id reach its existing row instead of
 * inserting another.
 */
package com.rallavex.tse.core.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.rallavex.tse.common.dao.ClusterNodeMapper;
import com.rallavex.tse.common.dao.dataobject.ClusterNodeDO;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.service.ClusterNodeService;
import com.rallavex.tse.core.service.convert.ClusterNodeConverter;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ClusterNodeServiceImpl implements ClusterNodeService {

    @Resource
    private ClusterNodeMapper clusterNodeMapper;

    /**
     * Updates by id when the node has one, else by ip and port; inserts when neither finds a row and
     * sets the generated id back on the node.
     */
    @Override
    public int saveOrUpdateClusterNode(ClusterNode clusterNode) {
        if (Objects.isNull(clusterNode.getId())) {
            // selectOne fails if more than one row has this ip and port, so each address is
            // expected to have at most one row.
            ClusterNode exist = selectByIpAndPort(clusterNode.getIp(), clusterNode.getPort());
            if (Objects.isNull(exist)) {
                ClusterNodeDO clusterNodeDO = ClusterNodeConverter.INSTANCE.convertToPO(clusterNode);
                int rs = clusterNodeMapper.insert(clusterNodeDO);
                // The mapper fills the generated id into the DO on insert; copying it back gives
                // the caller the new id.
                clusterNode.setId(clusterNodeDO.getId());
                return rs;
            }
            // Taking the stored id turns this save into an update of the row found for the
            // address.
            clusterNode.setId(exist.getId());
        }
        return clusterNodeMapper.updateById(ClusterNodeConverter.INSTANCE.convertToPO(clusterNode));
    }

    @Override
    public int delete(Long id) {
        return clusterNodeMapper.deleteById(id);
    }

    @Override
    public List<ClusterNode> listNodes() {
        // A null wrapper selects every row, with no filter.
        return StreamUtils.toList(clusterNodeMapper.selectList(null), ClusterNodeConverter.INSTANCE::convertToModel);
    }

    @Override
    public ClusterNode selectByIpAndPort(String ip, int port) {
        return ClusterNodeConverter.INSTANCE.convertToModel(clusterNodeMapper.selectOne(
                new QueryWrapper<ClusterNodeDO>().eq("ip", ip).eq("port", port)));
    }

    @Override
    public ClusterNode get(Long id) {
        return ClusterNodeConverter.INSTANCE.convertToModel(clusterNodeMapper.selectById(id));
    }
}
