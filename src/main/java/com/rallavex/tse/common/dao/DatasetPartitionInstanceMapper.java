package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.DatasetPartitionInstance;

/**
 * Mapper of ts_dataset_partition_instance.
 */
public interface DatasetPartitionInstanceMapper extends BaseMapper<DatasetPartitionInstance> {
}
