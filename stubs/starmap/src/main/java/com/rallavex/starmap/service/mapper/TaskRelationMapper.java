/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.starmap.service.po.TaskRelationDO;

import java.util.List;

public interface TaskRelationMapper extends BaseMapper<TaskRelationDO> {

    default int insertBatch(List<TaskRelationDO> relations) {
        relations.forEach(this::insert);
        return relations.size();
    }

    /** Deletes the relations on either side of the tasks. */
    default int deleteByTaskIds(List<Long> taskIds) {
        if (taskIds.isEmpty()) {
            return 0;
        }
        return delete(new QueryWrapper<TaskRelationDO>().in("pre_id", taskIds).or().in("post_id", taskIds));
    }
}
