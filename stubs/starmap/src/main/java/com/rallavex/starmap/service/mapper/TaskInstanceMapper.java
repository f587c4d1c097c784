/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.starmap.core.model.TaskInstance;

public interface TaskInstanceMapper extends BaseMapper<TaskInstance> {
}
