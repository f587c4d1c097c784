/*
 * Carries two optional search strings, one for the tenant id and one for the name, as a plain
 * holder with no base class or mapping annotations. Equality and hashing compare both strings
 * field by field and treat two nulls as equal.
 */
package com.rallavex.tse.core.service.query;

public class TenantQuery {
    private String likeTenantId;

    private String likeName;

    public String getLikeTenantId() {
        return this.likeTenantId;
    }

    public String getLikeName() {
        return this.likeName;
    }

    public void setLikeTenantId(String likeTenantId) {
        this.likeTenantId = likeTenantId;
    }

    public void setLikeName(String likeName) {
        this.likeName = likeName;
    }

    /**
     * Checks likeTenantId before likeName and returns false at the first difference. canEqual is
     * asked of the other object so that a subclass can decline.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TenantQuery)) return false;
        TenantQuery other = (TenantQuery) o;
        if (!other.canEqual(this)) return false;
        Object this$likeTenantId = getLikeTenantId(), other$likeTenantId = other.getLikeTenantId();
        if ((this$likeTenantId == null) ? (other$likeTenantId != null) : !this$likeTenantId.equals(other$likeTenantId))
            return false;
        Object this$likeName = getLikeName(), other$likeName = other.getLikeName();
        return !((this$likeName == null) ? (other$likeName != null) : !this$likeName.equals(other$likeName));
    }

    protected boolean canEqual(Object other) {
        return other instanceof TenantQuery;
    }

    /**
     * With both fields null this gives (1*59+43)*59+43 = 6061, matching the other query classes
     * for the same shape.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $likeTenantId = getLikeTenantId();
        result = result * 59 + (($likeTenantId == null) ? 43 : $likeTenantId.hashCode());
        Object $likeName = getLikeName();
        return result * 59 + (($likeName == null) ? 43 : $likeName.hashCode());
    }

    public String toString() {
        return "TenantQuery(likeTenantId=" + getLikeTenantId() + ", likeName=" + getLikeName() + ")";
    }
}
