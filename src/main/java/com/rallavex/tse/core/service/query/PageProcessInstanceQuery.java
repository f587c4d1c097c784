/*
 * Extends the process-instance query with a list of process ids that its annotation maps to a
 * process_id IN condition, with results ordered by gmt_create, newest first. Equality, hashing and
 * the text form look only at that list, not at any inherited field.
 */
package com.rallavex.tse.core.service.query;

import com.rallavex.starmap.service.model.query.ProcessInstanceQuery;
import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;
import com.rallavex.starmap.service.mybatis.select.OrderBy;

import java.util.List;

@OrderBy("gmt_create DESC")
public class PageProcessInstanceQuery extends ProcessInstanceQuery {

    private static final long serialVersionUID = -6151796359466198587L;

    @Condition(value = "process_id", rel = ConditionRel.IN)
    private List<Long> processIds;

    public List<Long> getProcessIds() {
        return this.processIds;
    }

    public void setProcessIds(List<Long> processIds) {
        this.processIds = processIds;
    }

    /**
     * Two queries are equal when both lists are null or List.equals holds. canEqual is asked of
     * the other object so that a subclass overriding it can decline equality.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PageProcessInstanceQuery)) return false;
        PageProcessInstanceQuery other = (PageProcessInstanceQuery) o;
        if (!other.canEqual(this)) return false;
        Object this$processIds = getProcessIds(), other$processIds = other.getProcessIds();
        return !((this$processIds == null) ? (other$processIds != null) : !this$processIds.equals(other$processIds));
    }

    protected boolean canEqual(Object other) {
        return other instanceof PageProcessInstanceQuery;
    }

    /**
     * Starts from 1, multiplies by 59 and adds the list hash, or 43 for null, so a null list
     * hashes to 1*59+43 = 102.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $processIds = getProcessIds();
        return result * 59 + (($processIds == null) ? 43 : $processIds.hashCode());
    }

    public String toString() {
        return "PageProcessInstanceQuery(processIds=" + getProcessIds() + ")";
    }
}
