package com.rallavex.tse.common.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.rallavex.tse.common.dao.dataobject.TaskQueueDO;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Mapper of ts_task_queue.
 */
public interface TaskQueueMapper extends BaseMapper<TaskQueueDO> {

    /**
     * The tenant's queues, with the counts of their items in the given status and in all.
     */
    @Select("SELECT q.id, q.tenant_id, q.resource_group_id, q.last_pull_time, q.create_operator, q.update_operator,"
            + " q.gmt_create, q.gmt_update,"
            + " (SELECT COUNT(*) FROM ts_task_queue_item i WHERE i.tenant_id = q.tenant_id"
            + " AND i.resource_group_id = q.resource_group_id AND i.status = #{waitStatus}) AS wait_task_cnt,"
            + " (SELECT COUNT(*) FROM ts_task_queue_item i WHERE i.tenant_id = q.tenant_id"
            + " AND i.resource_group_id = q.resource_group_id) AS total_task_cnt"
            + " FROM ts_task_queue q WHERE q.tenant_id = #{tenantId}")
    List<TaskQueueDO> listWithCntByTenantId(@Param("tenantId") String tenantId, @Param("waitStatus") int waitStatus);
}
