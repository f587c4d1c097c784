package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.TaskPeriodInstanceDO;

/**
 * Mapper of ts_task_period_instance.
 */
public interface TaskPeriodInstanceMapper extends BaseMapper<TaskPeriodInstanceDO> {
}
