/*
 * Cancels calculation results for a payroll task, either asynchronously on the cancel thread pool
 * or synchronously on the calling thread. Both paths split the calculation person ids into batches
 * of 500, build a stop-operation key first, and after every batch has run update the task status
 * and delete the task and account references. The asynchronous path waits on a latch counted down
 * by each batch task.
 */
package kd.swc.hscs.business.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import org.apache.commons.collections.CollectionUtils;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.thread.CancelCalThreadTask;

/**
 * 撤销核算task
 */
public class CancelCalAsyncTask {

    private static final Log log = LogFactory.getLog(CancelCalAsyncTask.class);

    private static final int DEFAULT_SIZE = 500;

    private static final int THREAD_COUNT = 4;

    /**
     * 执行撤销核算
     */
    public void execute(Map<String, Object> param) {
        Long calTaskId = (Long)param.get("calTaskId");
        String cancelType = (String)param.get("cancelType");
        List<Long> calPersonIdList = (List<Long>)param.get("calPersonIdList");
        Long calRecordId = (Long)param.get("calRecordId");
        log.info("CancelCal.execute start,calTaskId = {},calRecordId = {},cancelType = {}",calTaskId,calRecordId,cancelType);
        // An empty or null id list returns early, so the task status is not updated.
        if (CollectionUtils.isEmpty(calPersonIdList)){
            log.info("calPersonIdList is null");
            return;
        }
        //多线程分批插入，每个线程复用RequestContext和calTask对象
        batchExtractTask(calTaskId, calPersonIdList, calRecordId, cancelType);
        log.info("CancelCal.execute end,calTaskId = {},calRecordId = {},cancelType = {}",calTaskId,calRecordId,cancelType);
    }

    /**
     * 分批撤销核算结果
     */
    private void batchExtractTask(Long calTaskId, List<Long> calPersonIdList, Long calRecordId, String cancelType) {
        String stopOperateKey = getStopOperateKey(calRecordId, cancelType);
        // Loaded once and shared by all batch tasks instead of being re-read per batch.
        DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);

        // For example, 1100 ids split into batches of 500, 500 and 100, giving a latch count of 3.
        List<List<Long>> splitList = SWCListUtils.split(calPersonIdList, DEFAULT_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(splitList.size());

        for (List<Long> batchIdList : splitList) {
            //多线程分批插入，每个线程复用RequestContext和calTask对象
            CancelCalThreadTask task = new CancelCalThreadTask(calTask, batchIdList, calRecordId, RequestContext.get(),countDownLatch, cancelType,stopOperateKey);
            SWCThreadPoolFactory.getCalCancelThreadpool().execute(task);
        }
        try {
            // Waits with no timeout, so the status update below runs only after every batch has
            // counted down.
            countDownLatch.await();
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
            PayrollTaskHelper.delTaskAndAccRef(calTaskId);
        } catch (InterruptedException e) {
            // If interrupted while waiting, the status update and reference deletion are both
            // skipped.
            log.error(e);
        }
    }

    /**
     * 分批撤销核算结果-同步
     */
    public List<Map<String, Object>> syncCancelCal(Long calTaskId, Long calRecordId, List<Long> calPersonIdList, String cancelType) {
        log.info("syncCancelCal start,calTaskId = {},calRecordId = {},cancelType = {}",calTaskId,calRecordId,cancelType);
        if (CollectionUtils.isEmpty(calPersonIdList)){
            log.info("calPersonIdList is null");
            return new ArrayList<>(0);
        }
        // Sized to the id count; each batch's result maps are appended in batch order.
        List<Map<String, Object>> result = new ArrayList<>(calPersonIdList.size());
        String stopOperateKey = getStopOperateKey(calRecordId, cancelType);
        DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);

        List<List<Long>> splitList = SWCListUtils.split(calPersonIdList, DEFAULT_SIZE);
        RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
        // Batches run one after another on this thread; the last argument is always false on this
        // path.
        for (List<Long> batchIdList : splitList) {
            result.addAll(rollBackCalFilterService.syncRollBackCal(calTask,batchIdList,calRecordId,cancelType,stopOperateKey, Boolean.FALSE));
        }
        // Runs after all batches, matching the order used by the asynchronous path.
        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        PayrollTaskHelper.delTaskAndAccRef(calTaskId);
        log.info("syncCancelCal end,calTaskId = {},calRecordId = {},cancelType = {}",calTaskId,calRecordId,cancelType);
        return result;
    }

    private String getStopOperateKey(Long calRecordId, String cancelType) {
        String stopOperateKey = null;
        // Only the "stopcal" cancel type creates a key; every other type returns null.
        if ("stopcal".equals(cancelType)){
            String lockKey = "_addStopOperateKey_" + calRecordId;
            // The distributed lock is per calculation record, so concurrent stop requests for the
            // same record write the key one at a time.
            try (DLock lock = DLock.create(lockKey)) {
                // Waits up to 60 seconds (60 * 1000 ms); if the lock is not obtained, no key is
                // written and null is returned.
                if (lock.tryLock(60 * 1000L)) {
                    // The cache is scoped per record, e.g. record 42 uses the cache named
                    // "SWC_CAL_42".
                    ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
                    stopOperateKey = UUID.randomUUID().toString();
                    log.info("calRecordId = {},stopOperateKey = {}", calRecordId, stopOperateKey);
                    // Each call overwrites the stored key with a fresh UUID, so the latest stop
                    // request replaces any earlier one.
                    appCache.put("stopLastOperateKey", stopOperateKey);
                }
            } catch (Exception exception) {
                log.error("batchExtractTask create dlock error", exception);
            }
        }
        // Also null when lock creation or the cache write throws, since the exception is only
        // logged.
        return stopOperateKey;
    }
}
