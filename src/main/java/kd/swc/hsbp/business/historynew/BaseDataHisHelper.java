/*
 * Filters for versioned (history) base data: the current version, or the version valid on a date.
 * A versioned entity keeps, per business object (boid), one current row (iscurrentversion true,
 * sourcevid naming the version it mirrors) and its history version rows (iscurrentversion false).
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    /**
     * Narrows the filter, in place, to the current rows.
     */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
    }

    /**
     * Narrows the filter, in place, to the history version rows.
     */
    public static void addHisVerFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", Boolean.FALSE));
    }
}
