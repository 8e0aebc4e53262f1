/*
 * Stand-in for the payroll formula engine. For each person of the batch that the calculation type
 * works on and each salary item on the rule entries of the task's calculation rule version, the
 * result is the person's hsas_calresultcoverdata value for that item, or 0. The results go into
 * the result cache "SWC_CAL_RESULT_<recordId>_<batchId>" under "result_cache_key" (person id to
 * item id to value) and FormulaCalRecord saves them: through the data-save message
 * (DataSaveConsumer) when called asynchronously; when called synchronously, through the scheduler
 * running SaveCalDataAsyncTask, after which responseMap gets each person's results by item number.
 */
package kd.swc.hscs.business.cal.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.TaskScheduler;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.schedule.SaveCalDataAsyncTask;

public class CalService {

    private static final Log LOGGER = LogFactory.getLog(CalService.class);

    private final String calTaskId;

    private final String recordId;

    private final String batchId;

    private final boolean isSyncCal;

    private final Map<Long, Map<String, Object>> responseMap;

    private Boolean resetProration = Boolean.FALSE;

    public CalService(String calTaskId, String recordId, String batchId) {
        this(calTaskId, recordId, batchId, false, null);
    }

    public CalService(String calTaskId, String recordId, String batchId, boolean isSyncCal, Map<Long, Map<String, Object>> responseMap) {
        this.calTaskId = calTaskId;
        this.recordId = recordId;
        this.batchId = batchId;
        this.isSyncCal = isSyncCal;
        this.responseMap = responseMap;
    }

    public void setResetProration(Boolean resetProration) {
        this.resetProration = resetProration;
    }

    /**
     * Calculates the persons and, when isSaveResult, hands the results over to be saved.
     */
    public void cal(List<Long> calPersonIdList, String calType, boolean resultCheck, boolean isSaveResult, boolean isRetroCal) {
        LOGGER.info("CalService.cal recordId = {},batchId = {},resetProration = {}", recordId, batchId, resetProration);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,calrulev", Long.valueOf(calTaskId));
        Map<Long, String> itemNumbers = new HashMap<>(16);
        for (DynamicObject row : new SWCDataServiceHelper("hsas_calrule").queryOriginalCollection(
                "calruleitementry.salaryitem.id,calruleitementry.salaryitem.number",
                new QFilter[] {new QFilter("id", "=", task.getLong("calrulev.id"))})) {
            itemNumbers.put(row.getLong("calruleitementry.salaryitem.id"), row.getString("calruleitementry.salaryitem.number"));
        }
        QFilter personFilter = new QFilter("id", "in", calPersonIdList);
        personFilter.and(CalUtils.getFilterByCalType(calType));
        Map<Long, Map<Long, BigDecimal>> results = new HashMap<>(calPersonIdList.size());
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id", personFilter.toArray())) {
            Map<Long, BigDecimal> values = new HashMap<>(itemNumbers.size());
            itemNumbers.keySet().forEach(itemId -> values.put(itemId, BigDecimal.ZERO));
            results.put(person.getLong("id"), values);
        }
        for (DynamicObject cover : new SWCDataServiceHelper("hsas_calresultcoverdata").queryOriginalCollection(
                "calperson,salaryitem,itemvalue", new QFilter[] {new QFilter("calperson", "in", results.keySet())})) {
            Map<Long, BigDecimal> values = results.get(cover.getLong("calperson"));
            if (itemNumbers.containsKey(cover.getLong("salaryitem"))) {
                values.put(cover.getLong("salaryitem"), cover.getBigDecimal("itemvalue"));
            }
        }
        if (!isSaveResult) {
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "SWC_CAL_RESULT_%s_%s", recordId, batchId);
        SWCAppCache.get(cacheKey).put("result_cache_key", results);
        Map<String, Object> params = new HashMap<>(16);
        params.put("calTaskId", calTaskId);
        params.put("calRecordId", recordId);
        params.put("calBatchId", batchId);
        params.put("calType", calType);
        params.put("calPersonIdList", calPersonIdList);
        params.put("result_cache_key", cacheKey);
        params.put("resultcheck", resultCheck);
        params.put("isRetroCal", isRetroCal);
        params.put("mqSendTime", System.currentTimeMillis());
        if (!isSyncCal) {
            MessageQueue.publish(CalUtils.DATA_SAVE_QUEUE, params);
            return;
        }
        TaskScheduler.run(SaveCalDataAsyncTask.class.getName(), params);
        results.forEach((personId, values) -> {
            Map<String, Object> response = new HashMap<>(values.size());
            values.forEach((itemId, value) -> response.put(itemNumbers.get(itemId), value));
            responseMap.put(personId, response);
        });
    }
}
