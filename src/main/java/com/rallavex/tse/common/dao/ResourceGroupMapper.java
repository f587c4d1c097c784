package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.ResourceGroupDO;

/**
 * Mapper of ts_resource_group.
 */
public interface ResourceGroupMapper extends BaseMapper<ResourceGroupDO> {
}
