/*
 * Takes one batch of tax calculation results from the tax service into payroll. Each data entry
 * is one calculation person: "dataKey" (the calculation person id as text, as payroll sent it),
 * "success" and "message" (the tax service's outcome) and "taxItems" (salary item number to
 * value). The values are written into the person's calculation result (hsas_caltable entries);
 * the person moves on to tax calculated, with the pull time set. Entries payroll cannot take
 * (unknown person, person not waiting for tax results, unknown salary item) and entries the tax
 * service failed become failed detail rows of the record.
 */
package kd.swc.hscs.business.cal.tax.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hscs.business.cal.rollback.helper.TaxPushHelper;

public class TaxDataPullService {

    private static final Log LOGGER = LogFactory.getLog(TaxDataPullService.class);

    /** Calculation states in which a person waits for (or retries) tax results. */
    private static final Set<String> WAIT_TAX_STATES = Set.of(CalStateEnum.PRECAL_CALED.getCode(),
        CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode());

    /**
     * Task of the persons this instance accepts; a person id found only under another task counts
     * as unknown, and the id also goes into the failure message.
     */
    private final long calTaskId;

    /**
     * Calculation record that each failed detail row belongs to; it also appears in the log lines.
     */
    private final long calRecordId;

    /**
     * Written as "batch" on every failed detail row, so failures of this batch can be told from
     * those of other batches of the same record.
     */
    private final long calBatchId;

    public TaxDataPullService(long calTaskId, long calRecordId, long calBatchId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
    }

    /**
     * All lookups are done once for the whole batch before the loop: persons of the task, their
     * results and the salary item ids. Each entry then only changes objects in memory, and all
     * writes happen together at the end. A null or non-numeric dataKey throws a
     * NumberFormatException before anything is saved.
     */
    @SuppressWarnings("unchecked")
    public void pullTaxCalData(List<Map<String, Object>> dataList) {
        List<Long> calPersonIdList = dataList.stream().map(data -> Long.valueOf((String)data.get("dataKey")))
            .collect(Collectors.toList());
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        // Restricting to the task means an entry whose person id belongs to another task finds no
        // person and ends up as a failed detail row.
        QFilter personFilter = new QFilter("caltask", "=", calTaskId);
        personFilter.and("id", "in", calPersonIdList);
        Map<Long, DynamicObject> calPersonMap = Arrays.stream(personHelper.loadDynamicObjectArray(personFilter.toArray()))
            .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity()));
        SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("hsas_caltable");
        List<Long> resultIdList = calPersonMap.values().stream().map(obj -> obj.getLong("calresultid")).collect(Collectors.toList());
        // Results are loaded by each person's calresultid but keyed by their own calpersonid, so
        // the loop can find them by the entry's person id. Two result rows with the same
        // calpersonid would make toMap throw.
        Map<Long, DynamicObject> calResultMap = Arrays.stream(resultHelper.loadDynamicObjectArray(new QFilter("id", "in", resultIdList).toArray()))
            .collect(Collectors.toMap(obj -> obj.getLong("calpersonid"), Function.identity()));
        // The union of item numbers across all entries lets one query serve the whole batch.
        // Entries without taxItems add nothing to it.
        Set<String> itemNumberSet = dataList.stream().filter(data -> data.get("taxItems") != null)
            .flatMap(data -> ((Map<String, Object>)data.get("taxItems")).keySet().stream()).collect(Collectors.toSet());
        // Numbers with no salary item are simply absent from the map; the check further down uses
        // this absence to reject the entry.
        Map<String, Long> itemIdMap = new SWCDataServiceHelper("hsas_salaryitem")
            .queryOriginalCollection("id,number", new QFilter("number", "in", itemNumberSet).toArray()).stream()
            .collect(Collectors.toMap(obj -> obj.getString("number"), obj -> obj.getLong("id")));

        MainEntityType detailType = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        DynamicObjectCollection failDetailList = new DynamicObjectCollection();
        // Only persons and results that really change are collected; persons rejected as "not
        // waiting" keep their stored state untouched.
        List<DynamicObject> changedPersonList = new ArrayList<>(dataList.size());
        List<DynamicObject> changedResultList = new ArrayList<>(dataList.size());
        for (Map<String, Object> data : dataList) {
            Long calPersonId = Long.valueOf((String)data.get("dataKey"));
            DynamicObject calPerson = calPersonMap.get(calPersonId);
            DynamicObject calResult = calResultMap.get(calPersonId);
            String failMsg = null;
            // Three cases share one message: no person in this task, no result row, or a status
            // outside WAIT_TAX_STATES.
            if (calPerson == null || calResult == null || !WAIT_TAX_STATES.contains(calPerson.getString("calstatus"))) {
                failMsg = String.format(Locale.ROOT, ResManager.loadKDString("核算任务%s的核算人员%s未在等待个税结果。", "TaxDataPullService_0", "swc-hscs-business", new Object[0]), calTaskId, calPersonId);
                if (calPerson == null) {
                    calPerson = (DynamicObject)EntityMetadataCache.getDataEntityType("hsas_calperson").createInstance();
                    calPerson.set("id", calPersonId);
                    calPerson.set("caltask", calTaskId);
                }
            } else if (!Boolean.TRUE.equals(data.get("success"))) {
                failMsg = (String)data.get("message");
                setStatus(calPerson, CalStateEnum.TAXCAL_ERROR, TaxStateEnum.TAXCAL_FAIL, changedPersonList);
            } else {
                // When taxItems is absent, an empty map means no item can be unknown. The person
                // then moves to tax calculated without any value being written.
                Map<String, Object> taxItems = (Map<String, Object>)data.getOrDefault("taxItems", new HashMap<>(0));
                // Only the first unknown number is reported, and the whole entry is rejected. For
                // example, with {"A":1,"B":2} where only B is unknown, the message names B and A
                // is not written either.
                failMsg = taxItems.keySet().stream().filter(number -> !itemIdMap.containsKey(number))
                    .map(number -> String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目%s不存在。", "TaxDataPullService_1", "swc-hscs-business", new Object[0]), number)).findFirst().orElse(null);
                if (failMsg == null) {
                    setItemValues(calResult, taxItems, itemIdMap);
                    changedResultList.add(calResult);
                    calPerson.set("pulltime", new Date());
                    setStatus(calPerson, CalStateEnum.TAX_CALED, TaxStateEnum.TAX_CALED, changedPersonList);
                } else {
                    // PULLTAX_ERROR is one of WAIT_TAX_STATES, so a later pull for this person is
                    // accepted again. The tax state stays pushed.
                    setStatus(calPerson, CalStateEnum.PULLTAX_ERROR, TaxStateEnum.PUSHED, changedPersonList);
                }
            }
            if (failMsg != null) {
                // Every failure, whichever branch produced it, becomes exactly one detail row of
                // type pull-tax failure with status fail.
                DynamicObject detail = TaxPushHelper.createCalDetail(detailType, calPerson, failMsg, calRecordId,
                    FailureTypeEnum.PULLTAX_FAIL.getCode(), CalStatusEnum.FAIL.getCode());
                detail.set("batch", calBatchId);
                failDetailList.add(detail);
            }
        }
        // Results, persons and failure details are written in one transaction. If any write
        // throws, all of them are rolled back and the exception still reaches the caller. The
        // handle is closed whether or not the writes succeed.
        TXHandle txHandle = TX.required();
        try {
            resultHelper.update(changedResultList.toArray(new DynamicObject[0]));
            personHelper.update(changedPersonList.toArray(new DynamicObject[0]));
            new SWCDataServiceHelper("hsas_caldetail").save(failDetailList);
        } catch (Exception e) {
            LOGGER.error("pullTaxCalData save failed, calRecordId = {}", calRecordId, e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        LOGGER.info("pullTaxCalData calRecordId = {}, batch = {}, taken = {}, failed = {}", calRecordId, calBatchId,
            changedResultList.size(), failDetailList.size());
    }

    /**
     * Both states and the modify time change together, and the person is queued for saving once
     * per call.
     */
    private void setStatus(DynamicObject calPerson, CalStateEnum calState, TaxStateEnum taxState, List<DynamicObject> changedPersonList) {
        calPerson.set("calstatus", calState.getCode());
        calPerson.set("taxstatus", taxState.getCode());
        calPerson.set("modifytime", new Date());
        changedPersonList.add(calPerson);
    }

    /** Sets each tax item's value on the result's entry of that salary item, adding the entry when missing. */
    private void setItemValues(DynamicObject calResult, Map<String, Object> taxItems, Map<String, Long> itemIdMap) {
        DynamicObjectCollection entries = calResult.getDynamicObjectCollection("hsas_caltableentry");
        for (Map.Entry<String, Object> item : taxItems.entrySet()) {
            Long itemId = itemIdMap.get(item.getKey());
            // Matches the entry by salary item id; when no entry has that item, a new one is
            // appended to the same collection, so saving the result saves it too.
            DynamicObject entry = entries.stream().filter(obj -> obj.getLong("salaryitem.id") == itemId).findFirst()
                .orElseGet(() -> {
                    DynamicObject added = entries.addNew();
                    added.set("salaryitem", itemId);
                    return added;
                });
            // The value goes through its text form. For example, a Double 12.5 becomes "12.5" and
            // then BigDecimal 12.5; a null value becomes "null" and throws a NumberFormatException
            // before the transaction starts.
            entry.set("calamountvalue", new BigDecimal(String.valueOf(item.getValue())));
        }
    }
}
