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

import kd.bos.dataentity.entity.DynamicObject;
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
     * and drop out of the batches later. The old states go into the cache as "oldCalStatusMap"
     * (person id as text). Throws when the task does not exist or no person can be calculated.
     */
    public void handleParamsBeforCal(String traceId, Long calTaskId, Long recordId, String calType, boolean isRetroCal) {
        if (getCalTaskInfo(calTaskId) == null) {
            throw new KDBizException(String.format(Locale.ROOT, "calculation task %s does not exist.", calTaskId));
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
            throw new KDBizException(String.format(Locale.ROOT, "no person of record %s can be calculated.", recordId));
        }
        helper.update(calPersons.toArray(new DynamicObject[0]));
        appCache.put("oldCalStatusMap", oldCalStatusMap);
    }

    /**
     * The payroll task with the fields the calculation and its cancellation read, or null.
     */
    public static DynamicObject getCalTaskInfo(Long calTaskId) {
        return new SWCDataServiceHelper("hsas_calpayrolltask").queryOne(
            "id,tasktype,isretrotask,country,exratedate,payrolldate,payrollgroupv,calrulev", calTaskId);
    }
}
