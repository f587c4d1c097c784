package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.ClusterNodeDO;

/**
 * Mapper of ts_cluster_node.
 */
public interface ClusterNodeMapper extends BaseMapper<ClusterNodeDO> {
}
