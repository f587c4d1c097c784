package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.DatasourceConfigDO;

/**
 * Mapper of ts_datasource_config.
 */
public interface DatasourceConfigMapper extends BaseMapper<DatasourceConfigDO> {
}
