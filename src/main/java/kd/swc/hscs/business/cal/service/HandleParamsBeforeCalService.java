/*
 * Prepares a calculation request before it runs: checks the task and persons, moves persons to calculating and keeps their old status, and loads task information.
 */
package kd.swc.hscs.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class HandleParamsBeforeCalService {

    private static final Log LOGGER = LogFactory.getLog(HandleParamsBeforeCalService.class);

    /**
     * States from which a whole calculation may start: not calculated, failed before tax, or
     * calculated (a recalculation).
     */
    private static final List<String> CAN_CAL_STATES = Arrays.asList(CalStateEnum.UNCAL.getCode(),
        CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.ALL_CALED.getCode());

    /**
     * Checks that the task exists and that persons of the request (cache_calPersonIdList_Key_<recordId>
     * in the request's cache) belong to it in a state the calculation type accepts. For a whole
     * calculation those persons move to calculating; persons in another state are left as they are
     * and taken out of the request (its person lists and the record's total). The old states go
     * into the cache as "oldCalStatusMap" (person id as text). Throws when the task does not exist
     * or no person can be calculated.
     */
    public void handleParamsBeforCal(String traceId, Long calTaskId, Long recordId, String calType, boolean isRetroCal) {
        if (getCalTaskInfo(calTaskId) == null) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("核算任务%s不存在。", "HandleParamsBeforeCalService_0", "swc-hscs-business", new Object[0]), calTaskId));
        }
        String cacheName = isRetroCal ? String.format(Locale.ROOT, "SWC_CAL_%s#%s", recordId, traceId)
            : String.format(Locale.ROOT, "SWC_CAL_%s", recordId);
        ISWCAppCache appCache = SWCAppCache.get(cacheName);
        List<Long> calPersonIdList = (List<Long>) appCache.get(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId), List.class);
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        filter.and("caltask", "=", calTaskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        boolean isAfterTax = CalUtils.CALTYPE_AFTERTAX.equals(calType);
        Map<String, String> oldCalStatusMap = new HashMap<>(calPersonIdList.size());
        List<DynamicObject> calPersons = new ArrayList<>(calPersonIdList.size());
        for (DynamicObject calPerson : helper.query("id,calstatus", filter.toArray())) {
            String calStatus = calPerson.getString("calstatus");
            if (isAfterTax ? !CalStateEnum.TAX_CALED.getCode().equals(calStatus) : !CAN_CAL_STATES.contains(calStatus)) {
                continue;
            }
            oldCalStatusMap.put(String.valueOf(calPerson.getLong("id")), calStatus);
            if (!isAfterTax) {
                calPerson.set("calstatus", CalStateEnum.CALING.getCode());
            }
            calPersons.add(calPerson);
        }
        LOGGER.info("handleParamsBeforCal recordId = {},persons = {},can cal = {}", recordId, calPersonIdList.size(), calPersons.size());
        if (calPersons.isEmpty()) {
            throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("计算记录%s中没有可计算的人员。", "HandleParamsBeforeCalService_1", "swc-hscs-business", new Object[0]), recordId));
        }
        helper.update(calPersons.toArray(new DynamicObject[0]));
        appCache.put("oldCalStatusMap", oldCalStatusMap);
        narrowToCanCalPersons(appCache, recordId, calPersons.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList()));
    }

    /**
     * Keeps only the persons that are calculated in the request's cached person list, in each
     * batch's person list and in the record's total, so the record finishes once they are counted.
     */
    private void narrowToCanCalPersons(ISWCAppCache appCache, Long recordId, List<Long> canCalPersonIds) {
        appCache.put(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId), canCalPersonIds);
        for (String calBatchId : (List<String>) appCache.get("calBatchIdList", List.class)) {
            String batchKey = String.format(Locale.ROOT, "calbatch_%s", calBatchId);
            Map<String, Object> calBatch = appCache.get(batchKey, Map.class);
            List<Long> batchPersonIds = new ArrayList<>((List<Long>) calBatch.get("calPersonIdList"));
            batchPersonIds.retainAll(canCalPersonIds);
            calBatch.put("calPersonIdList", batchPersonIds);
            appCache.put(batchKey, calBatch);
        }
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_calrecord");
        DynamicObject record = recordHelper.queryOne("id,totalcount", recordId);
        record.set("totalcount", canCalPersonIds.size());
        recordHelper.updateOne(record);
    }

    /**
     * The payroll task with the fields the calculation and its cancellation read, or null.
     */
    public static DynamicObject getCalTaskInfo(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(
            "id,tasktype,isretrotask,country,exratedate,payrolldate,payrollgroupv,calrulev", calTaskId);
    }
}
