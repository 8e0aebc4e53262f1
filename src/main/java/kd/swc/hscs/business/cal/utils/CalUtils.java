/*
 * Shared steps of the calculation jobs: termination checks, filters by calculation type, batch messages, operation records and the calculation mutex data.
 */
package kd.swc.hscs.business.cal.utils;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageQueue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

public class CalUtils {

    private static final Log LOGGER = LogFactory.getLog(CalUtils.class);

    /** Queue of the batch calculation messages (BatchCalConsumer). */
    public static final String BATCH_CAL_QUEUE = "hscs_batchcal";

    /** Queue of the messages that save a calculated batch (DataSaveConsumer). */
    public static final String DATA_SAVE_QUEUE = "hscs_datasave";

    /** After-tax calculation of persons whose tax has been calculated. */
    public static final String CALTYPE_AFTERTAX = "aftertaxcal";

    /**
     * True when a stop of the request has been asked: the stop operation leaves its key in the
     * record's cache "SWC_CAL_<recordId>".
     */
    public static boolean isTerminationCal(Long recordId) {
        String stopKey = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId)).get("stopLastOperateKey", String.class);
        LOGGER.info("isTerminationCal recordId = {},stopKey = {}", recordId, stopKey);
        return stopKey != null;
    }

    /**
     * Reads the system parameter "savecaldata" (keep the calculation data) and puts it into the
     * record's cache for the formula engine.
     */
    public static void getSystemParamSetScalValue(Long recordId) {
        AppParam appParam = new AppParam();
        appParam.setAppId("/UHLXNRR9KPZ");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "savecaldata");
        SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId)).put("savecaldata", Boolean.TRUE.equals(value));
    }

    /**
     * The persons (hsas_calperson) that the calculation of this type works on: those in
     * calculation for a whole calculation, those with calculated tax for the after-tax one.
     */
    public static QFilter getFilterByCalType(String calType) {
        String calStatus = CALTYPE_AFTERTAX.equals(calType) ? CalStateEnum.TAX_CALED.getCode() : CalStateEnum.CALING.getCode();
        return new QFilter("calstatus", "=", calStatus);
    }

    public static void sendBatchCalMessage(Map<String, Object> params) {
        MessageQueue.publish(BATCH_CAL_QUEUE, params);
    }

    public static void printLog(String title, Object message) {
        LOGGER.info("{}{}", title, JSON.toJSONString(message));
    }

    public static CalOperationVO genCalOperationObj(String traceId, String calType, int successCount, int failCount) {
        return new CalOperationVO(traceId, calType, successCount, failCount);
    }

    /**
     * Records an operation on the calculation record (batch 0 for the whole record), from its
     * start until now.
     */
    public static void addCalOperation(Long recordId, Long batchId, String operationType, Date startDate, CalOperationVO operationVO) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caloperation");
        DynamicObject operation = helper.generateEmptyDynamicObject();
        operation.set("record", recordId);
        operation.set("batch", batchId);
        operation.set("operationtype", operationType);
        operation.set("caltype", operationVO.getCalType());
        operation.set("traceid", operationVO.getTraceId());
        operation.set("successcount", operationVO.getSuccessCount());
        operation.set("failcount", operationVO.getFailCount());
        operation.set("starttime", startDate);
        operation.set("endtime", new Date());
        operation.set("creator", RequestContext.get().getCurrUserId());
        helper.save(new DynamicObject[] {operation});
    }

    /**
     * Removes the task's calculation mutex rows of these persons (personindexid), so that other
     * tasks may calculate or cancel them again.
     */
    public static void deleteSalaryCalMutexData(List<Long> personIndexIdList, Long calTaskId) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("personindexid", "in", personIndexIdList);
        new SWCDataServiceHelper("hsas_salarycalmutex").deleteByFilter(filter.toArray());
    }
}
