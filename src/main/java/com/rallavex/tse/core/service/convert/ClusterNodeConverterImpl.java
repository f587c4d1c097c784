package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.ClusterNodeDO;
import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.model.cluster.NodeInfo;

/**
 * Copies cluster node fields one by one in both directions. On the way to storage the JSON data
 * becomes text and the type enum becomes its constant name; on the way back both are turned into
 * objects again.
 */
public class ClusterNodeConverterImpl implements ClusterNodeConverter {
    /**
     * The JSON converter keeps no fields, so each mapper holds one private instance.
     */
    private final StringToJSONConverter stringToJSONConverter = new StringToJSONConverter();

    @Override
    public ClusterNodeDO convertToPO(ClusterNode clusterNode) {
        if (clusterNode == null) {
            return null;
        }

        ClusterNodeDO clusterNodeDO = new ClusterNodeDO();

        clusterNodeDO.setId(clusterNode.getId());
        clusterNodeDO.setIp(clusterNode.getIp());
        clusterNodeDO.setPort(clusterNode.getPort());
        // Null data stays null; any other JSON object is stored as its JSON text.
        clusterNodeDO.setData(stringToJSONConverter.jsonToString(clusterNode.getData()));
        if (clusterNode.getType() != null) {
            // Stored as the enum constant name, which convertToModel reads back with Enum.valueOf.
            clusterNodeDO.setType(clusterNode.getType().name());
        }
        clusterNodeDO.setLastHeartbeatTime(clusterNode.getLastHeartbeatTime());

        return clusterNodeDO;
    }

    @Override
    public ClusterNode convertToModel(ClusterNodeDO clusterNodeDO) {
        if (clusterNodeDO == null) {
            return null;
        }

        ClusterNode clusterNode = new ClusterNode();

        clusterNode.setId(clusterNodeDO.getId());
        clusterNode.setIp(clusterNodeDO.getIp());
        clusterNode.setPort(clusterNodeDO.getPort());
        // Null or empty stored text gives null data rather than an empty JSON object.
        clusterNode.setData(stringToJSONConverter.stringToJson(clusterNodeDO.getData()));
        if (clusterNodeDO.getType() != null) {
            // Enum.valueOf throws IllegalArgumentException unless the stored text matches a
            // NodeInfo.Type constant name exactly, case included.
            clusterNode.setType(Enum.valueOf(NodeInfo.Type.class, clusterNodeDO.getType()));
        }
        clusterNode.setLastHeartbeatTime(clusterNodeDO.getLastHeartbeatTime());

        return clusterNode;
    }
}
