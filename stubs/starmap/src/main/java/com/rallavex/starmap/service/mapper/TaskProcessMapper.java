/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.starmap.service.po.TaskProcessDO;

public interface TaskProcessMapper extends BaseMapper<TaskProcessDO> {

    default int insertSelective(TaskProcessDO process) {
        return insert(process);
    }

    default int updateByPrimaryKeySelective(TaskProcessDO process) {
        return updateById(process);
    }
}
