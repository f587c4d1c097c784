/*
 * Extends the task-instance query with three filters: a SQL fragment on a ConditionSql field, an
 * IN list on task_id and an IN list on id. Results are ordered by gmt_create, newest first.
 * Equality, hashing and toString use only these three fields, in declaration order, and ignore
 * anything inherited.
 */
package com.rallavex.tse.core.service.query;

import com.rallavex.starmap.service.model.query.TaskInstanceQuery;
import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;
import com.rallavex.starmap.service.mybatis.select.ConditionSql;
import com.rallavex.starmap.service.mybatis.select.OrderBy;

import java.util.List;

@OrderBy("gmt_create DESC")
public class PageTaskInstanceQuery extends TaskInstanceQuery {

    private static final long serialVersionUID = -7033929334009061958L;

    /**
     * Marked with ConditionSql rather than a column mapping, unlike the two list fields below, and
     * printed in full by toString.
     */
    @ConditionSql
    private String customQuerySql;

    @Condition(value = "task_id", rel = ConditionRel.IN)
    private List<Long> taskIds;

    /**
     * Filters on the row's own id column, while taskIds filters on the owning task_id column.
     */
    @Condition(value = "id", rel = ConditionRel.IN)
    private List<Long> ids;

    public String getCustomQuerySql() {
        return this.customQuerySql;
    }

    public List<Long> getTaskIds() {
        return this.taskIds;
    }

    public List<Long> getIds() {
        return this.ids;
    }

    public void setCustomQuerySql(String customQuerySql) {
        this.customQuerySql = customQuerySql;
    }

    public void setTaskIds(List<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    /**
     * Returns false at the first field that differs, checking customQuerySql, then taskIds, then
     * ids. Two nulls in the same field count as equal.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PageTaskInstanceQuery)) return false;
        PageTaskInstanceQuery other = (PageTaskInstanceQuery) o;
        if (!other.canEqual(this)) return false;
        Object this$customQuerySql = getCustomQuerySql(), other$customQuerySql = other.getCustomQuerySql();
        if ((this$customQuerySql == null) ? (other$customQuerySql != null) : !this$customQuerySql.equals(other$customQuerySql))
            return false;
        Object this$taskIds = getTaskIds(), other$taskIds = other.getTaskIds();
        if ((this$taskIds == null) ? (other$taskIds != null) : !this$taskIds.equals(other$taskIds)) return false;
        Object this$ids = getIds(), other$ids = other.getIds();
        return !((this$ids == null) ? (other$ids != null) : !this$ids.equals(other$ids));
    }

    protected boolean canEqual(Object other) {
        return other instanceof PageTaskInstanceQuery;
    }

    /**
     * Folds each field in as result*59 plus its hash, or 43 for null. With all three fields null
     * the result is ((1*59+43)*59+43)*59+43 = 357642.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $customQuerySql = getCustomQuerySql();
        result = result * 59 + (($customQuerySql == null) ? 43 : $customQuerySql.hashCode());
        Object $taskIds = getTaskIds();
        result = result * 59 + (($taskIds == null) ? 43 : $taskIds.hashCode());
        Object $ids = getIds();
        return result * 59 + (($ids == null) ? 43 : $ids.hashCode());
    }

    public String toString() {
        return "PageTaskInstanceQuery(customQuerySql=" + getCustomQuerySql() + ", taskIds=" + getTaskIds() + ", ids=" + getIds() + ")";
    }
}
