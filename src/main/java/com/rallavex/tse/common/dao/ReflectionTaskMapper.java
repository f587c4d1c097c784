package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.ReflectionTask;

/**
 * Mapper of ts_reflection_task.
 */
public interface ReflectionTaskMapper extends BaseMapper<ReflectionTask> {
}
