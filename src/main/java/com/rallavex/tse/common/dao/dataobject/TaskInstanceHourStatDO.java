package com.rallavex.tse.common.dao.dataobject;

import lombok.Data;

/**
 * Count of task instances started in one hour; a query result, not a table.
 */
@Data
public class TaskInstanceHourStatDO {

    /**
     * The hour, e.g. "2024-01-31 13".
     */
    private String hour;

    private Long count;
}
