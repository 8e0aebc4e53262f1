/*
 * Stand-in for the outside payslip service (app "hspp"). It takes one batch of a salary slip run
 * from the batch queue or as the serverless job CalSalaryReleaseJob: the batch row gives the task,
 * the record row the operation type ("2" recover, else create) and the record's cache under
 * "calbatch_<batchId>" the calculation persons. On create it builds a new last-version slip for
 * each calculated person from the task info sent and the person's result (gross, net and pay-out
 * items at the currency's precision), marking the person released, and marks uncalculated or
 * unknown persons release-failed. On recover it withdraws each person's last-version slip. It puts the batch
 * result into the record's cache and hands it to SaveCalSalarySlipRecord.saveCalResultData.
 * As service "IHSPPService" it answers clearSalaryByIds (deletes those slips) and
 * sendReleaseMessage (notifies each slip's person, here in the log).
 */
package hspp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.serverless.api.Job;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hscs.business.salaryslip.SaveCalSalarySlipRecord;

public class SalarySlipService implements MessageConsumer, Job {

    private static final Log LOG = LogFactory.getLog(SalarySlipService.class);

    /** Calculation states whose results are final enough for a slip. */
    private static final Set<String> CALED_STATES = Set.of(CalStateEnum.ALL_CALED.getCode(), CalStateEnum.AUDIT.getCode(),
            CalStateEnum.WAIT_APPROVALED.getCode(), CalStateEnum.APPROVALING.getCode(),
            CalStateEnum.APPROVALED_NOT_PASS.getCode(), CalStateEnum.APPROVAL.getCode(), CalStateEnum.APPROVALED.getCode());

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        releaseBatch((Map<String, Object>) message);
        acker.ack(messageId);
    }

    @Override
    public void execute(String jobId, Object arg) {
        releaseBatch((Map<String, Object>) arg);
    }

    private void releaseBatch(Map<String, Object> params) {
        String recordId = (String) params.get("calRecordId");
        String batchId = (String) params.get("calBatchId");
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        List<Long> calPersonIdList = appCache.get("calbatch_" + batchId, List.class);
        long taskId = new SWCDataServiceHelper("hsas_calsalaryslipbatch").queryOne("caltask", Long.parseLong(batchId)).getLong("caltask.id");
        String operationType = new SWCDataServiceHelper("hsas_calsalarysliprecord").queryOne("operationtype", Long.parseLong(recordId)).getString("operationtype");
        CalTaskInfo taskInfo = ((Map<Long, CalTaskInfo>) params.get("caltask_relation")).get(taskId);
        QFilter personFilter = new QFilter("calpersonid", "in", calPersonIdList);
        List<CalSalarySlipDTO> slips = new ArrayList<>(calPersonIdList.size());
        List<CalSalarySlipPersonRecordDTO> persons = new ArrayList<>(calPersonIdList.size());
        if ("2".equals(operationType)) {
            personFilter.and(new QFilter("islastversion", "=", "1"));
            Map<Long, Long> lastSlipIds = new LinkedHashMap<>();
            for (DynamicObject slip : new SWCDataServiceHelper("hsas_salaryslip").query("id,calpersonid", personFilter.toArray())) {
                lastSlipIds.put(slip.getLong("calpersonid"), slip.getLong("id"));
            }
            for (Long calPersonId : calPersonIdList) {
                Long slipId = lastSlipIds.get(calPersonId);
                if (slipId != null) {
                    CalSalarySlipDTO slip = new CalSalarySlipDTO();
                    slip.setPrimaryKey(slipId);
                    slip.setUpdate(Boolean.TRUE);
                    slip.setCalpersonId(calPersonId);
                    slip.setIssend("0");
                    slips.add(slip);
                }
                persons.add(personRecord(calPersonId, slipId != null ? ReleaseStateEnum.RECOVERED : ReleaseStateEnum.RELEASEFAILED));
            }
        } else {
            Map<Long, DynamicObject> results = new LinkedHashMap<>();
            for (DynamicObject result : new SWCDataServiceHelper("hsas_caltable").query("id,calpersonid,hsas_caltableentry", personFilter.toArray())) {
                results.put(result.getLong("calpersonid"), result);
            }
            QFilter idFilter = new QFilter("id", "in", calPersonIdList);
            Set<Long> unknownIds = new LinkedHashSet<>(calPersonIdList);
            for (DynamicObject calPerson : new SWCDataServiceHelper("hsas_calperson").query("id,calstatus,salaryfile,salaryfilev", idFilter.toArray())) {
                unknownIds.remove(calPerson.getLong("id"));
                DynamicObject result = results.get(calPerson.getLong("id"));
                boolean isCaled = result != null && CALED_STATES.contains(calPerson.getString("calstatus"));
                if (isCaled) {
                    slips.add(newSlip(calPerson, result, taskInfo));
                }
                persons.add(personRecord(calPerson.getLong("id"), isCaled ? ReleaseStateEnum.RELEASED : ReleaseStateEnum.RELEASEFAILED));
            }
            unknownIds.forEach(calPersonId -> persons.add(personRecord(calPersonId, ReleaseStateEnum.RELEASEFAILED)));
        }
        CalSalarySlipRecordDTO batchResult = new CalSalarySlipRecordDTO();
        batchResult.setCalTaskId(taskId);
        batchResult.setRecordId(recordId);
        batchResult.setBatchId(batchId);
        batchResult.setOperationType(operationType);
        batchResult.setCalSalarySlipList(slips);
        batchResult.setCalPersonList(persons);
        String cacheKey = "calbatchresult_" + batchId;
        appCache.put(cacheKey, batchResult);
        new SaveCalSalarySlipRecord().saveCalResultData(recordId, cacheKey);
    }

    private CalSalarySlipPersonRecordDTO personRecord(Long calPersonId, ReleaseStateEnum state) {
        CalSalarySlipPersonRecordDTO personRecord = new CalSalarySlipPersonRecordDTO();
        personRecord.setCalPersonId(calPersonId);
        personRecord.setSalaryStatus(state.getCode());
        return personRecord;
    }

    /** A new last-version slip of the person: the task's dates and the result's shown items. */
    private CalSalarySlipDTO newSlip(DynamicObject calPerson, DynamicObject result, CalTaskInfo taskInfo) {
        Map<String, Object> payItems = new LinkedHashMap<>();
        Map<String, Object> content = new LinkedHashMap<>();
        for (DynamicObject entry : result.getDynamicObjectCollection("hsas_caltableentry")) {
            long itemId = entry.getLong("salaryitem.id");
            BigDecimal value = entry.getBigDecimal("calamountvalue").setScale(taskInfo.getCalCurrencyScale(), RoundingMode.HALF_UP);
            if (taskInfo.getTotalSalaryItemId() != null && itemId == taskInfo.getTotalSalaryItemId()) {
                content.put("gross", value);
            }
            if (taskInfo.getNetSalaryItemId() != null && itemId == taskInfo.getNetSalaryItemId()) {
                content.put("net", value);
            }
            if (taskInfo.getPayItemIdSet() != null && taskInfo.getPayItemIdSet().contains(itemId)) {
                payItems.put(String.valueOf(itemId), value);
            }
        }
        content.put("payout", payItems);
        content.put("currency", taskInfo.getCalCurrencyId());
        Long viewId = taskInfo.getSalarySlipSumViewList().isEmpty() ? null : taskInfo.getSalarySlipSumViewList().get(0);
        Date now = new Date();
        CalSalarySlipDTO slip = new CalSalarySlipDTO();
        slip.setPrimaryKey(DB.genLongId("t_hsas_salaryslip"));
        slip.setUpdate(Boolean.FALSE);
        slip.setCalpersonId(calPerson.getLong("id"));
        slip.setPersonId(calPerson.getLong("salaryfile.person.id"));
        slip.setSalaryfileId(calPerson.getLong("salaryfile.id"));
        slip.setSalaryfilevId(calPerson.getLong("salaryfilev.id"));
        slip.setPayrolldate(taskInfo.getPayrollDate());
        slip.setCalcount(taskInfo.getCalCount().intValue());
        slip.setStartdate(taskInfo.getCustomStartDate() != null ? taskInfo.getCustomStartDate() : taskInfo.getStartDate());
        slip.setEnddate(taskInfo.getCustomEndDate() != null ? taskInfo.getCustomEndDate() : taskInfo.getEndDate());
        slip.setCaption(String.format(Locale.ROOT, "%tY-%<tm", taskInfo.getPayrollDate()));
        slip.setSalaryviewId(viewId);
        slip.setSalaryviewvId(viewId);
        slip.setStructureJsonString(JSON.toJSONString(content));
        slip.setIssend("0");
        slip.setCreator(RequestContext.get().getCurrUserId());
        slip.setModifier(RequestContext.get().getCurrUserId());
        slip.setCreatetime(now);
        slip.setLastVersion("1");
        return slip;
    }

    /** Deletes the slips of a batch whose save failed. */
    public void clearSalaryByIds(List<Long> salarySlipIds) {
        new SWCDataServiceHelper("hsas_salaryslip").deleteByFilter(new QFilter("id", "in", salarySlipIds).toArray());
    }

    /** Tells each slip's person that the slip is released; returns how many were told. */
    public int sendReleaseMessage(List<Long> salarySlipIds) {
        DynamicObject[] slips = new SWCDataServiceHelper("hsas_salaryslip").query("id,person,caption", new QFilter("id", "in", salarySlipIds).toArray());
        for (DynamicObject slip : slips) {
            LOG.info("salary slip {} ({}) released to person {}", slip.getLong("id"), slip.getString("caption"), slip.getLong("person"));
        }
        return slips.length;
    }
}
