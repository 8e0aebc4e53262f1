/*
 * Saves the formula results of one calculated batch of a calculation record: the calculation
 * table rows, the persons' result ids and states, the batch's detail rows, the record's counts and
 * progress, and a save operation on the record. Persons without results are marked failed.
 */
package kd.swc.hscs.business.cal.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hscs.business.cal.rollback.helper.TaxPushHelper;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;

public class FormulaCalRecord {

    private static final Log LOGGER = LogFactory.getLog(FormulaCalRecord.class);

    private final Long calTaskId;

    private final Long recordId;

    private final Long calBatchId;

    private final Date startDate;

    private final String traceId;

    public FormulaCalRecord(Long calTaskId, Long recordId, Long calBatchId, Date startDate, String traceId) {
        this.calTaskId = calTaskId;
        this.recordId = recordId;
        this.calBatchId = calBatchId;
        this.startDate = startDate;
        this.traceId = traceId;
    }

    /**
     * Saves the results that the formula engine put into the cache named cacheKey under
     * "result_cache_key" (person id to salary item id to value) for the persons of the batch that
     * the calculation type works on: one hsas_caltable row per person with one hsas_caltableentry
     * per item, replacing the person's earlier row; the person's calresultid and calstatus
     * (calculated, or calculated before tax when the rule calculates tax); the detail rows; the
     * record's counts and progress; a SAVECALDATA operation. Persons without results fail.
     */
    public void saveCalResultData(String cacheKey, String calType, Boolean resultCheck, List<Long> calPersonIdList, Boolean isRetroCal) {
        LOGGER.info("saveCalResultData begin,recordId = {},calBatchId = {},resultCheck = {},isRetroCal = {}", recordId, calBatchId, resultCheck, isRetroCal);
        ISWCAppCache resultCache = SWCAppCache.get(cacheKey);
        Map<Long, Map<Long, BigDecimal>> resultMap = resultCache.get("result_cache_key", Map.class);
        List<DynamicObject> calPersons = new ArrayList<>(calPersonIdList.size());
        List<DynamicObject> notFoundPersons = new ArrayList<>(0);
        for (DynamicObject calPerson : getCalPersonList(calPersonIdList, calType)) {
            boolean found = resultMap != null && resultMap.containsKey(calPerson.getLong("id"));
            (found ? calPersons : notFoundPersons).add(calPerson);
        }
        boolean isPreTax = !CalUtils.CALTYPE_AFTERTAX.equals(calType)
            && TaxCalServiceHelper.getTaxCalEnableStatusByTask(HandleParamsBeforeCalService.getCalTaskInfo(calTaskId));
        String calStatus = isPreTax ? CalStateEnum.PRECAL_CALED.getCode() : CalStateEnum.ALL_CALED.getCode();
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        TXHandle txHandle = TX.required();
        try {
            List<Long> oldResultIds = calPersons.stream().map(obj -> obj.getLong("calresultid")).collect(Collectors.toList());
            // an after-tax calculation goes on from the tax values: items of the old result that the engine did not return stay
            Map<Long, Map<Long, BigDecimal>> keptItems = new HashMap<>(16);
            if (CalUtils.CALTYPE_AFTERTAX.equals(calType)) {
                for (DynamicObject row : calTableHelper.queryOriginalCollection("calpersonid,hsas_caltableentry.salaryitem.id,hsas_caltableentry.calamountvalue",
                    new QFilter[] {new QFilter("id", "in", oldResultIds)})) {
                    keptItems.computeIfAbsent(row.getLong("calpersonid"), key -> new HashMap<>(16))
                        .put(row.getLong("hsas_caltableentry.salaryitem.id"), row.getBigDecimal("hsas_caltableentry.calamountvalue"));
                }
            }
            calTableHelper.deleteByFilter(new QFilter[] {new QFilter("id", "in", oldResultIds)});
            for (DynamicObject calPerson : calPersons) {
                DynamicObject calTable = calTableHelper.generateEmptyDynamicObject();
                calTable.set("calpersonid", calPerson.getLong("id"));
                calTable.set("caltask", calTaskId);
                calTable.set("salaryfile", calPerson.getLong("salaryfile.id"));
                calTable.set("record", recordId);
                Map<Long, BigDecimal> items = keptItems.getOrDefault(calPerson.getLong("id"), new HashMap<>(16));
                items.putAll(resultMap.get(calPerson.getLong("id")));
                for (Map.Entry<Long, BigDecimal> item : items.entrySet()) {
                    DynamicObject entry = calTable.getDynamicObjectCollection("hsas_caltableentry").addNew();
                    entry.set("salaryitem", item.getKey());
                    entry.set("calamountvalue", item.getValue());
                }
                calTableHelper.save(calTable);
                calPerson.set("calresultid", calTable.getPkValue());
                calPerson.set("calstatus", calStatus);
            }
            new SWCDataServiceHelper("hsas_calperson").update(calPersons.toArray(new DynamicObject[0]));
            updateCalDetail(calPersons, CalStatusEnum.SUCCESS.getCode(), null, null);
        } catch (RuntimeException e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        resultCache.remove("result_cache_key");
        if (!notFoundPersons.isEmpty()) {
            failCalPersons(notFoundPersons.toArray(new DynamicObject[0]), ResManager.loadKDString("没有计算结果。", "FormulaCalRecord_0", "swc-hscs-business", new Object[0]));
        }
        updateCalRecord(calPersons.size(), notFoundPersons.size());
        CalUtils.addCalOperation(recordId, calBatchId, OperationTypeEnum.SAVECALDATA.getCode(), startDate,
            CalUtils.genCalOperationObj(traceId, calType, calPersons.size(), notFoundPersons.size()));
    }

    /**
     * The persons of the task with these ids that the calculation type works on.
     */
    public DynamicObject[] getCalPersonList(List<Long> calPersonIdList, String calType) {
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        filter.and("caltask", "=", calTaskId);
        filter.and(CalUtils.getFilterByCalType(calType));
        return new SWCDataServiceHelper("hsas_calperson").query("id,calstatus,calresultid,salaryfile", filter.toArray());
    }

    /**
     * Marks the persons failed with the message and counts them as failures of the record.
     */
    public void handleNotFoundCalResult(DynamicObject[] calPersonArray, String calType, String failMsg) {
        LOGGER.info("handleNotFoundCalResult recordId = {},calBatchId = {},calType = {}", recordId, calBatchId, calType);
        failCalPersons(calPersonArray, failMsg);
        updateCalRecord(0, calPersonArray.length);
    }

    /**
     * A person in calculation gets the before-tax error state, one with calculated tax the
     * after-tax error state; their detail rows fail with the message (at most 900 characters).
     */
    private void failCalPersons(DynamicObject[] calPersonArray, String failMsg) {
        for (DynamicObject calPerson : calPersonArray) {
            boolean isAfterTax = CalStateEnum.TAX_CALED.getCode().equals(calPerson.getString("calstatus"));
            calPerson.set("calstatus", isAfterTax ? CalStateEnum.AFTERCAL_ERROR.getCode() : CalStateEnum.PRECAL_ERROR.getCode());
        }
        String msg = failMsg != null && failMsg.length() > 900 ? failMsg.substring(0, 900) : failMsg;
        TXHandle txHandle = TX.required();
        try {
            new SWCDataServiceHelper("hsas_calperson").update(calPersonArray);
            updateCalDetail(Arrays.asList(calPersonArray), CalStatusEnum.FAIL.getCode(), FailureTypeEnum.CAL_FAIL.getCode(), msg);
        } catch (RuntimeException e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    private void updateCalDetail(List<DynamicObject> calPersons, String calStatus, String failType, String failMsg) {
        List<Long> calPersonIds = calPersons.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        QFilter filter = new QFilter("record", "=", recordId);
        filter.and("batch", "=", calBatchId);
        filter.and("calpersonid", "in", calPersonIds);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        DynamicObject[] calDetails = helper.query("id,calstatus,failtype,failmsg,modifier,modifytime", filter.toArray());
        for (DynamicObject calDetail : calDetails) {
            calDetail.set("calstatus", calStatus);
            calDetail.set("failtype", failType);
            calDetail.set("failmsg", failMsg);
            calDetail.set("modifier", RequestContext.get().getCurrUserId());
            calDetail.set("modifytime", new Date());
        }
        helper.update(calDetails);
    }

    /**
     * Adds the counts to the record's progress, then to the record itself (one batch at a time,
     * under the record's lock, by TaxPushHelper.updateProgress). When every person is counted the
     * record is finished: the request is finished, a transfer task is added, the task's calculation lock is
     * released and its status updated.
     */
    private void updateCalRecord(int successCount, int failCount) {
        ISWCAppCache progressCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
        for (String progressKey : new String[] {"pretax_cal_progress_%s", "tax_cal_progress_%s", "calrecord_progress_%s"}) {
            FormulaCacheUtils.updateProgress(progressCache, successCount, failCount, 0, String.format(Locale.ROOT, progressKey, recordId));
        }
        if (TaxPushHelper.updateProgress(calTaskId, recordId, successCount, failCount, null, null)) {
            CalRequestHelper.updateCalRequest(recordId, CalRequestStatusEnum.FINISHED.getCode());
            TransCaltableCommonHelper.addTransTask(calTaskId, "cal");
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL.getOperationKey());
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        }
    }
}
