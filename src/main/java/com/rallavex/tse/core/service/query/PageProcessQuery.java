/*
 * Reuses the task-process query unchanged but orders results by gmt_create, newest first.
 */
package com.rallavex.tse.core.service.query;

import com.rallavex.starmap.service.model.query.TaskProcessQuery;
import com.rallavex.starmap.service.mybatis.select.OrderBy;

@OrderBy("gmt_create DESC")
public class PageProcessQuery extends TaskProcessQuery {
}
