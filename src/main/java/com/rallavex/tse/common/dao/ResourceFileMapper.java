package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.ResourceFileDO;

/**
 * Mapper of ts_resource_file.
 */
public interface ResourceFileMapper extends BaseMapper<ResourceFileDO> {
}
