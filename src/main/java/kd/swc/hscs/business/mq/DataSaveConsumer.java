/*
 * Saves computed salary results. Each message names a record, batch and task plus a result cache
 * key. A FormulaCalRecord built for them, with the current time and trace id, writes the cached
 * results for the listed persons. If saving throws, the error is logged, an entry is removed from
 * the result cache, and the persons are passed to handleNotFoundCalResult with the exception
 * message; onMessage acknowledges the message either way.
 */
package kd.swc.hscs.business.mq;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;

public class DataSaveConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(DataSaveConsumer.class);
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        log.info("DataSaveConsumer.onMessage start,messageId = {},resend = {}",messageId,resend);
        Map<String, Object> messageMap = (Map<String, Object>) message;
        consumenMessage(messageMap, messageId);
        acker.ack(messageId);
        log.info("DataSaveConsumer.onMessage end,messageId = {}",messageId);
    }

    private void consumenMessage(Map<String, Object> messageMap,String messageId){
        // These ids arrive as strings and are parsed outside the try, so a null or non-numeric
        // value throws past the catch and skips the ack.
        Long recordId = Long.parseLong((String) messageMap.get("calRecordId"));
        Long calBatchId = Long.parseLong((String) messageMap.get("calBatchId"));
        Long calTaskId = Long.parseLong((String) messageMap.get("calTaskId"));
        String calType = (String) messageMap.get("calType");
        List<Long> calPersonIdList = (List<Long>)messageMap.get("calPersonIdList");
        // The record is created before the try so the catch block can still use it for failure
        // handling.
        FormulaCalRecord formulaCalRecord = new FormulaCalRecord(calTaskId,recordId,calBatchId,new Date(), RequestContext.get().getTraceId());
        Boolean isRetroCal = (Boolean) messageMap.get("isRetroCal");
        String cacheKey = (String)messageMap.get("result_cache_key");
        try {

            Boolean resultCheck = (Boolean) messageMap.get("resultcheck");
            Long mqSendTime = (Long)messageMap.get("mqSendTime");
            Long mqReceiveTime = System.currentTimeMillis();
            Long mqWaitConsumeTime = mqReceiveTime - mqSendTime;
            log.info("consumenMessage begin,recordId={},calBatchId={},mqWaitConsumeTime={},messageId={},cacheKey={}",recordId,calBatchId,mqWaitConsumeTime,messageId,cacheKey);
            formulaCalRecord.saveCalResultData(cacheKey,calType,resultCheck,calPersonIdList,isRetroCal);
        }catch (Exception ex){
            log.error("FormulaCalRecord.saveCalResultData error.",ex);
            // Gets the app cache named by cacheKey and removes its "result_cache_key" entry.
            ISWCAppCache resultCache = SWCAppCache.get(cacheKey);
            resultCache.remove("result_cache_key");
            String failMsg = ex.getMessage();
            handleException(formulaCalRecord,calPersonIdList,calType,failMsg);
        }
        log.info("consumenMessage end,recordId={},calBatchId={},mqEndTime={}",recordId,calBatchId,System.currentTimeMillis());

    }


    /**
     * 异常时，按人更新算薪预算记录
     */
    private void handleException(FormulaCalRecord formulaCalRecord,List<Long> calPersonIdList,String calType,String failMsg){
        // Loads the person rows for the given ids and calculation type. When no row comes back,
        // nothing is updated; otherwise handleNotFoundCalResult records failMsg for those rows.
        DynamicObject[] calPersonArray = formulaCalRecord.getCalPersonList(calPersonIdList,calType);
        if(calPersonArray.length == 0){
            log.info("calPersonArray is empty");
            return;
        }
        formulaCalRecord.handleNotFoundCalResult(calPersonArray,calType,failMsg);
    }


}
