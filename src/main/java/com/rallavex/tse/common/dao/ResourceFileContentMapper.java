package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.ResourceFileContentDO;

/**
 * Mapper of ts_resource_file_content.
 */
public interface ResourceFileContentMapper extends BaseMapper<ResourceFileContentDO> {
}
