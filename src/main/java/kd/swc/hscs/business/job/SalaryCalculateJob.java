/*
 * Runs a salary calculation as a serverless job. It unpacks the argument map into task, record and
 * batch ids, the calculation type and flags, then hands the person id list to a CalService built
 * for that task, record and batch.
 */
package kd.swc.hscs.business.job;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.Job;
import kd.swc.hscs.business.cal.service.CalService;

public class SalaryCalculateJob implements Job {
    private static final Log log = LogFactory.getLog(SalaryCalculateJob.class);
    @Override
    public void execute(String jobId, Object arg) {

        final Map<String, Object> params = (Map<String, Object>) arg;
        final String calTaskId = (String)params.get("calTaskId");
        final String recordId = (String)params.get("calRecordId");
        final String calBatchId = (String)params.get("calBatchId");
        final String calType = (String) params.get("calType");
        // resultcheck is unboxed straight into a primitive, so the entry must be present;
        // resetProration, by contrast, may be absent and then counts as false.
        boolean resultCheck = (Boolean) params.get("resultcheck");
        Boolean resetProration = (Boolean) params.get("resetProration");
        if(resetProration == null){
            resetProration = false;
        }
        List<Long> calPersonIdList = (List<Long>)params.get("calPersonIdList");
        log.info("SalaryCalculateJob start,jobId={},recordId={},calBatchId={}", jobId,recordId,calBatchId);
        CalService calService = new CalService(calTaskId, recordId, calBatchId);
        // The proration flag has to be set before cal runs; the trailing true and false passed to
        // cal match the values BatchCalConsumer passes.
        calService.setResetProration(resetProration);
        calService.cal(calPersonIdList,calType,resultCheck,true,false);
        log.info("SalaryCalculateJob end,jobId={},recordId={},calBatchId={}", jobId,recordId,calBatchId);
    }

}
