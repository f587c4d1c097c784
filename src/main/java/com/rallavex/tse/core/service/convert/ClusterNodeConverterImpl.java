package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.ClusterNodeDO;
import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.model.cluster.NodeInfo;

/**
 * Copies field by field. A null input returns null, not an empty object.
 */
public class ClusterNodeConverterImpl implements ClusterNodeConverter {
    private final StringToJSONConverter stringToJSONConverter = new StringToJSONConverter();

    @Override
    public ClusterNodeDO convertToPO(ClusterNode clusterNodeDO) {
        if (clusterNodeDO == null) {
            return null;
        }

        ClusterNodeDO clusterNodeDO1 = new ClusterNodeDO();

        clusterNodeDO1.setId(clusterNodeDO.getId());
        clusterNodeDO1.setIp(clusterNodeDO.getIp());
        clusterNodeDO1.setPort(clusterNodeDO.getPort());
        // Data is stored as a JSON string. Null data stays null.
        clusterNodeDO1.setData(stringToJSONConverter.jsonToString(clusterNodeDO.getData()));
        // The type is stored as the enum constant name.
        if (clusterNodeDO.getType() != null) {
            clusterNodeDO1.setType(clusterNodeDO.getType().name());
        }
        clusterNodeDO1.setLastHeartbeatTime(clusterNodeDO.getLastHeartbeatTime());

        return clusterNodeDO1;
    }

    @Override
    public ClusterNode convertToModel(ClusterNodeDO clusterNode) {
        if (clusterNode == null) {
            return null;
        }

        ClusterNode clusterNode1 = new ClusterNode();

        clusterNode1.setId(clusterNode.getId());
        clusterNode1.setIp(clusterNode.getIp());
        clusterNode1.setPort(clusterNode.getPort());
        // A null or empty data string becomes null. Malformed JSON throws from the parser.
        clusterNode1.setData(stringToJSONConverter.stringToJson(clusterNode.getData()));
        // Enum.valueOf throws IllegalArgumentException when the stored text matches no
        // NodeInfo.Type constant exactly, case included.
        if (clusterNode.getType() != null) {
            clusterNode1.setType(Enum.valueOf(NodeInfo.Type.class, clusterNode.getType()));
        }
        clusterNode1.setLastHeartbeatTime(clusterNode.getLastHeartbeatTime());

        return clusterNode1;
    }
}
