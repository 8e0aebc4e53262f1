/*
 * Calculation time records of calculation persons (hsas_caltimerecord): the last calculation
 * operation on a person, which retro calculation reads to see what changed after it.
 */
package kd.swc.hscs.business.cal.service;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class RetroService {

    /**
     * Sets the operation type ("1" calculated, "2" rolled back), the record and the time on the
     * existing time records of the persons; persons without one are left alone.
     */
    public void checkAndUpdateCalTimeRecord(Set<Long> calPersonIdSet, Long calRecordId, String opType) {
        if (calPersonIdSet.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltimerecord");
        DynamicObject[] timeRecords = helper.query("id,calpersonid,calrecord,optype,optime",
            new QFilter[] {new QFilter("calpersonid", "in", calPersonIdSet)});
        Date now = new Date();
        for (DynamicObject timeRecord : timeRecords) {
            timeRecord.set("optype", opType);
            timeRecord.set("calrecord", calRecordId);
            timeRecord.set("optime", now);
        }
        helper.update(timeRecords);
    }
}
