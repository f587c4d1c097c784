package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.TaskQueueItemDO;
import com.rallavex.tse.common.dao.dataobject.TaskQueueStatDO;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Mapper of ts_task_queue_item.
 */
public interface TaskQueueItemMapper extends BaseMapper<TaskQueueItemDO> {

    /**
     * Counts the tenant's items in the given status per resource group.
     */
    @Select("SELECT tenant_id, resource_group_id, COUNT(*) AS task_cnt FROM ts_task_queue_item"
            + " WHERE tenant_id = #{tenantId} AND status = #{status} GROUP BY tenant_id, resource_group_id")
    List<TaskQueueStatDO> statByTenantId(@Param("tenantId") String tenantId, @Param("status") int status);
}
