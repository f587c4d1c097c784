/*
 * Counts task instance rows grouped either by status or by start hour, under one dynamic filter
 * built from a TaskInstanceQuery. The WHERE fragment holds MyBatis dynamic tags, so it only works
 * inside a script element, which both queries wrap it in. Both time bounds are inclusive.
 */
package com.rallavex.tse.common.dao;

import com.rallavex.tse.common.dao.dataobject.TaskInstanceHourStatDO;
import com.rallavex.tse.common.dao.dataobject.TaskInstanceStatusStatDO;
import com.rallavex.tse.common.dao.query.TaskInstanceQuery;

import java.util.List;

import org.apache.ibatis.annotations.Select;

/**
 * Counts over ts_task_instance, the stand-in's task runs; a null field of the query does not filter.
 */
public interface TaskInstanceStatMapper {

    /** The filter: tenant, task ids, task type, and start_time within [startTime, endTime]. */
    String WHERE = "<where>"
            + "<if test='tenantId != null'>AND tenant_id = #{tenantId}</if>"
            + "<if test='taskIds != null'>AND task_id IN <foreach collection='taskIds' item='id' open='(' separator=',' close=')'>#{id}</foreach></if>"
            + "<if test='taskType != null'>AND task_type = #{taskType}</if>"
            + "<if test='startTime != null'>AND start_time &gt;= #{startTime}</if>"
            + "<if test='endTime != null'>AND start_time &lt;= #{endTime}</if>"
            + "</where>";

    /**
     * A status with no matching rows is absent from the list, not reported as zero.
     */
    @Select("<script>SELECT status, COUNT(*) AS count FROM ts_task_instance" + WHERE + " GROUP BY status ORDER BY status</script>")
    List<TaskInstanceStatusStatDO> statByStatus(TaskInstanceQuery query);

    /**
     * Each bucket is zero-padded year-month-day-hour text, so ordering the text orders the hours.
     * Hours with no rows are absent. On PostgreSQL or DM the SQL adapter rewrites DATE_FORMAT to
     * TO_CHAR.
     */
    @Select("<script>SELECT DATE_FORMAT(start_time, '%Y-%m-%d %H') AS hour, COUNT(*) AS count FROM ts_task_instance" + WHERE
            + " GROUP BY DATE_FORMAT(start_time, '%Y-%m-%d %H') ORDER BY hour</script>")
    List<TaskInstanceHourStatDO> statByHour(TaskInstanceQuery query);
}
