/*
 * Saves the formula results of one calculated batch. The record, batch and task ids come in as
 * decimal strings and are parsed to Long. The cache key, calculation type, result-check flag and
 * person list are passed to FormulaCalRecord.saveCalResultData, together with the current trace id
 * and the current time.
 */
package kd.swc.hscs.business.schedule;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;

public class SaveCalDataAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(SaveCalDataAsyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Long.parseLong throws NumberFormatException when an id is missing or not numeric.
        Long recordId = Long.parseLong((String)params.get("calRecordId"));
        Long calBatchId = Long.parseLong((String)params.get("calBatchId"));
        Long calTaskId = Long.parseLong((String)params.get("calTaskId"));
        String calType = (String)params.get("calType");
        String cacheKey = (String) params.get("result_cache_key");
        // The "resultcheck" value is unboxed here, so it must be present.
        boolean resultCheck = (Boolean) params.get("resultcheck");
        List<Long> calPersonIdList = (List<Long>) params.get("calPersonIdList");
        log.info("SaveCalDataAsyncTask begin,calTaskId={},recordId={},calBatchId={}", calTaskId, recordId, calBatchId);
        String traceId = RequestContext.get().getTraceId();
        FormulaCalRecord formulaCalRecord = new FormulaCalRecord(calTaskId, recordId, calBatchId, new Date(), traceId);
        formulaCalRecord.saveCalResultData(cacheKey, calType, resultCheck, calPersonIdList, false);
        log.info("SaveCalDataAsyncTask end,calTaskId={},recordId={},calBatchId={}", calTaskId, recordId, calBatchId);
    }
}
