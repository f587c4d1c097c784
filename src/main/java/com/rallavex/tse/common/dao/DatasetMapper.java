package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.DatasetDO;

/**
 * Mapper of ts_dataset.
 */
public interface DatasetMapper extends BaseMapper<DatasetDO> {
}
