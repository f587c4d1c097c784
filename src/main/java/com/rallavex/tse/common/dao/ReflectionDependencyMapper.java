package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.ReflectionDependencyDO;

/**
 * Mapper of ts_reflection_dependency.
 */
public interface ReflectionDependencyMapper extends BaseMapper<ReflectionDependencyDO> {
}
