/*
 * Helpers of adding calculation persons to a payroll task: the task's on-hold bills, the add
 * progress in the "hsas" app cache, and unlinking bills from persons about to be deleted.
 */
package kd.swc.hscs.business.addperson.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.vo.SWCOperationResult;

public class AddCalPersonHelper {

    /**
     * The on-hold bills of the task: salary file boid to the bill's on-hold status code.
     */
    public static Map<Long, String> getOnHoldBillMap(Long calTaskId) {
        Map<Long, String> onHoldBillMap = new HashMap<>(16);
        new SWCDataServiceHelper("hsas_onholdbill").queryOriginalCollection("salaryfile.id,status",
            new QFilter[] {new QFilter("caltask.id", "=", calTaskId)})
            .forEach(bill -> onHoldBillMap.put(bill.getLong("salaryfile.id"), bill.getString("status")));
        return onHoldBillMap;
    }

    /**
     * Adds one batch's "addperson" result to the task's add progress, created with the total of
     * the whole request when absent; the status stays 1 (running) until the caller ends it.
     */
    public static void setProgressToCache(Long calTaskId, int total, Map<String, SWCOperationResult> result) {
        ISWCAppCache cache = SWCAppCache.get("hsas");
        String key = CalPersonHelper.getAddPersonProgresKey(calTaskId);
        CalPersonAddProgressInfo progress = cache.get(key, CalPersonAddProgressInfo.class);
        if (progress == null) {
            progress = new CalPersonAddProgressInfo();
            progress.setTotal(total);
            progress.setStartDate(new Date());
        }
        SWCOperationResult addResult = result.get("addperson");
        progress.setFinish(progress.getFinish() + addResult.getTotal());
        progress.setSuccess(progress.getSuccess() + addResult.getSuccess());
        progress.getFailMap().putAll(addResult.getFailMap());
        progress.setFail(progress.getFailMap().size());
        progress.getFailIds().computeIfAbsent("addFailIds", name -> new ArrayList<>(10)).addAll(addResult.getFailMap().keySet());
        progress.setRemain(progress.getTotal() - progress.getFinish());
        progress.setStatus(1);
        cache.put(key, progress);
    }

    /**
     * Unlinks the task's on-hold bills from the given calculation persons before they are
     * deleted, so no bill keeps pointing at a removed person.
     */
    public void delCalPersonAndDelCalPersonMark(Long calTaskId, Set<Long> calPersonIds) {
        if (calPersonIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_onholdbill");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and(new QFilter("caltableid", "in", calPersonIds));
        DynamicObject[] bills = billHelper.query("id,caltableid", new QFilter[] {filter});
        for (DynamicObject bill : bills) {
            bill.set("caltableid", 0L);
        }
        billHelper.update(bills);
    }
}
