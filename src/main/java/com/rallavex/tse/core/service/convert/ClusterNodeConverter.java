/*
 * Declares the MapStruct mapping between the stored cluster node row and the cluster node model,
 * with a shared INSTANCE obtained through Mappers.getMapper. The uses clause brings in the JSON
 * text converter.
 */
package com.rallavex.tse.core.service.convert;

import com.rallavex.tse.common.dao.dataobject.ClusterNodeDO;
import com.rallavex.tse.core.model.cluster.ClusterNode;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(uses = {StringToJSONConverter.class})
public interface ClusterNodeConverter {
    public static ClusterNodeConverter INSTANCE = Mappers.getMapper(ClusterNodeConverter.class);

    /**
     * 转为 do 对象
     *
     * @param clusterNode
     * @return
     */
    public ClusterNodeDO convertToPO(ClusterNode clusterNode);

    /**
     * 转为模型对象
     *
     * @param clusterNodeDO
     * @return
     */
    public ClusterNode convertToModel(ClusterNodeDO clusterNodeDO);

}
