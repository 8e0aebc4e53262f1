/*
 * Links between calculation persons and the business data their calculation took
 * (hsas_bizdatarel for business data, hsas_attbizdatarel for attendance data); removing a link
 * frees the data for another calculation.
 */
package kd.swc.hscs.business.cal.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class BizDataService {

    /**
     * Deletes the business data links of the persons in the task.
     */
    public void deleteBizDataRel(Long calTaskId, List<Long> calPersonIdList, Date payRollDate, DynamicObject calTask) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        new SWCDataServiceHelper("hsas_bizdatarel").deleteByFilter(filter.toArray());
    }

    /**
     * Deletes the attendance data links of the persons in the task.
     */
    public void deleteAttBizDataRel(Long calTaskId, List<Long> calPersonIdList) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        new SWCDataServiceHelper("hsas_attbizdatarel").deleteByFilter(filter.toArray());
    }
}
