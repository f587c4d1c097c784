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

    /**
     * Queues with items in the given status, but those whose ids are passed: highest priority among
     * those items first, then pulled longest ago.
     */
    @Select("<script>SELECT q.* FROM ts_task_queue q WHERE EXISTS (SELECT 1 FROM ts_task_queue_item i"
            + " WHERE i.tenant_id = q.tenant_id AND i.resource_group_id = q.resource_group_id AND i.status = #{waitStatus})"
            + "<if test='excludedIds != null and excludedIds.size() > 0'> AND q.id NOT IN"
            + "<foreach collection='excludedIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></if>"
            + " ORDER BY (SELECT MAX(i.priority) FROM ts_task_queue_item i WHERE i.tenant_id = q.tenant_id"
            + " AND i.resource_group_id = q.resource_group_id AND i.status = #{waitStatus}) DESC, q.last_pull_time"
            + " LIMIT #{limit}</script>")
    List<TaskQueueDO> listNotEmpty(@Param("excludedIds") List<Long> excludedIds, @Param("waitStatus") int waitStatus,
                                   @Param("limit") int limit);
}
