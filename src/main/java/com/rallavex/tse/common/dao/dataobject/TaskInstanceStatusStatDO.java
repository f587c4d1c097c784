package com.rallavex.tse.common.dao.dataobject;

import lombok.Data;

/**
 * Count of task instances in one status; a query result, not a table.
 */
@Data
public class TaskInstanceStatusStatDO {

    private Integer status;

    private Long count;
}
