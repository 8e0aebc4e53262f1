package kd.swc.hsbp.business.refreshperson.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * Refresh progress of a payroll task, kept in the "cachekey_hsas_calperson_refresh" app cache: the
 * salary file version ids to add and the salary file ids whose persons are to be deleted.
 */
public class CalPersonRefreshProgressInfo {
    private Set<Long> addIds = new HashSet<>(16);
    private Set<Long> delIds = new HashSet<>(16);

    public Set<Long> getAddIds() {
        return addIds;
    }

    public void setAddIds(Set<Long> addIds) {
        this.addIds = addIds;
    }

    public Set<Long> getDelIds() {
        return delIds;
    }

    public void setDelIds(Set<Long> delIds) {
        this.delIds = delIds;
    }
}
