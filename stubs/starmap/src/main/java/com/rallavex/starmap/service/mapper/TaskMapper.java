/* Stand-in for the starmap scheduling framework, which cannot be had: only what the program calls. */
package com.rallavex.starmap.service.mapper;

import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.starmap.service.po.TaskDO;

import java.util.Date;
import java.util.List;

public interface TaskMapper extends BaseMapper<TaskDO> {

    default int insertSelective(TaskDO task) {
        return insert(task);
    }

    default int updateByPrimaryKeySelective(TaskDO task) {
        return updateById(task);
    }

    /** Soft delete; the token keeps deleted rows apart from a live task of the same guid. */
    default int deleteTaskByIds(List<Long> ids, String operator, String deleteToken) {
        return update(null, new UpdateWrapper<TaskDO>().in("id", ids).set("is_delete", true)
                .set("delete_token", deleteToken).set("update_operator", operator).set("gmt_update", new Date()));
    }
}
