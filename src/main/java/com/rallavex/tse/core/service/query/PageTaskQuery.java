/*
 * Extends the task query with two filters on the guid column, an IN list and a LIKE pattern, and
 * orders results by id descending rather than by creation time. Equality, hashing and toString
 * consider only these two fields.
 */
package com.rallavex.tse.core.service.query;

import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.starmap.service.mybatis.select.Condition;
import com.rallavex.starmap.service.mybatis.select.ConditionRel;
import com.rallavex.starmap.service.mybatis.select.OrderBy;

import java.util.List;

@OrderBy("id DESC")
public class PageTaskQuery extends TaskQuery {

    private static final long serialVersionUID = 4227583167687407588L;

    @Condition(value = "guid", rel = ConditionRel.IN)
    private List<String> guids;

    /**
     * Maps to the same guid column as guids, but with LIKE, so both filters can be set on one
     * query at once.
     */
    @Condition(value = "guid", rel = ConditionRel.LIKE)
    private String guidLike;

    public List<String> getGuids() {
        return this.guids;
    }

    public String getGuidLike() {
        return this.guidLike;
    }

    public void setGuids(List<String> guids) {
        this.guids = guids;
    }

    public void setGuidLike(String guidLike) {
        this.guidLike = guidLike;
    }

    /**
     * Compares guids before guidLike and stops at the first difference. A null field equals only a
     * null field.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PageTaskQuery)) return false;
        PageTaskQuery other = (PageTaskQuery) o;
        if (!other.canEqual(this)) return false;
        Object this$guids = getGuids(), other$guids = other.getGuids();
        if ((this$guids == null) ? (other$guids != null) : !this$guids.equals(other$guids)) return false;
        Object this$guidLike = getGuidLike(), other$guidLike = other.getGuidLike();
        return !((this$guidLike == null) ? (other$guidLike != null) : !this$guidLike.equals(other$guidLike));
    }

    protected boolean canEqual(Object other) {
        return other instanceof PageTaskQuery;
    }

    /**
     * Uses the same 59/43 folding as the other query classes. With both fields null the hash is
     * (1*59+43)*59+43 = 6061.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $guids = getGuids();
        result = result * 59 + (($guids == null) ? 43 : $guids.hashCode());
        Object $guidLike = getGuidLike();
        return result * 59 + (($guidLike == null) ? 43 : $guidLike.hashCode());
    }

    public String toString() {
        return "PageTaskQuery(guids=" + getGuids() + ", guidLike=" + getGuidLike() + ")";
    }
}
