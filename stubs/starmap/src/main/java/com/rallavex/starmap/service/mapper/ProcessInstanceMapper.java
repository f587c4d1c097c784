/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.starmap.core.model.TaskProcessInstance;

import org.apache.ibatis.annotations.Select;

public interface ProcessInstanceMapper extends BaseMapper<TaskProcessInstance> {

    /** Locks the row until the transaction ends, so one process run advances at a time. */
    @Select("SELECT id FROM task_process_instance WHERE id = #{id} FOR UPDATE")
    Long lockById(Long id);
}
