/*
 * Adds salary files as calculation persons to a payroll task by splitting the file ids into
 * batches and saving each batch on a shared thread pool. The task record, the on-hold bill map and
 * the payslip flag are read once on the calling thread and shared by every batch. Each batch
 * writes its outcome into the progress entry in the "hsas" app cache. The caller blocks until all
 * batches finish or two hours pass, then stores the progress entry back with status 2.
 */
package kd.swc.hscs.business.schedule;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

public class AddCalPersonAsyncTask {
    private static final Log log = LogFactory.getLog(AddCalPersonAsyncTask.class);
    /**
     * Number of file ids handed to one pool job and one transaction.
     */
    public static final int DEFAULT_SIZE = 500;
    private static final int THREAD_COUNT = 5;
    /**
     * 执行人员的添加.
     */
    public void execute(Map<String, Object> param) throws KDException, InterruptedException {
        Long calTaskId = (Long) param.get("calTaskId");
        List<Long> fileIdList = (List<Long>) param.get("fileIdList");
        final int fileIdSize = fileIdList.size();
        Boolean isExc = (Boolean) param.get("isExc");
        // 获取需要的字段
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(
            "id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,period.id,period.name,period.startdate,period.enddate,paydate,"
                + "exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,"
                + "ishandleproration,payrollscene.id,payrollscenev.id,tasktype,payrollgroupv.currency.id,payrollgroupv.exratetable.id",
            calTaskId);
        final RequestContext ctx = RequestContext.get();
        // With 1200 file ids, partition yields batches of 500, 500 and 200, so the latch below
        // starts at 3.
        List<List<Long>> subList = Lists.partition(fileIdList, DEFAULT_SIZE);
        CountDownLatch countDownLatch = new CountDownLatch(subList.size());
        boolean isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(task);
        // Built once and only read by the batch jobs, so every batch checks against the same
        // on-hold bills.
        final Map<Long, String> onHoldBillMap = AddCalPersonHelper.getOnHoldBillMap(calTaskId);
        for (List<Long> fileIds : subList) {
            SWCThreadPoolFactory.getCalpersonSaveThreadPool().execute(() -> {
                try {
                    // Pool threads do not inherit the caller's request context, so the one
                    // captured before the loop is installed first.
                    RequestContext.copyAndSet(ctx);
                    Map<String, SWCOperationResult> result = new HashMap<>(2);
                    // Each batch gets its own new transaction, so a failure rolls back only these
                    // ids and leaves other batches committed.
                    TXHandle txHandle = TX.requiresNew();
                    try {
                        CalAddPersonService service = new CalAddPersonService(task, fileIds, onHoldBillMap, isPublishSalSlip);
                        service.setExc(isExc);
                        result = service.batchAddCalPerson();
                    } catch (Exception e) {
                        log.error("添加核算人员报错：", e);
                        txHandle.markRollback();
                        Map<Long, String> failMap =
                            fileIds.stream().collect(Collectors.toMap(id -> id, id -> e.toString(), (first, second) -> first));
                        result.put("addperson", new SWCOperationResult(fileIds.size(), 0, failMap));
                    } finally {
                        txHandle.close();
                    }
                    // 返回结果放入到缓存里
                    synchronized (this) {
                        // The total file count is passed, not the batch size, so progress is
                        // measured against the whole request.
                        AddCalPersonHelper.setProgressToCache(calTaskId, fileIdSize, result);
                    }
                } catch (Exception e) {
                    log.error("添加核算人员报错：", e);
                } finally {
                    // Counted down in finally so that a batch failing even before its transaction
                    // still releases the waiting caller.
                    countDownLatch.countDown();
                }
            });
        }
        // On timeout the method only logs and goes on, so status 2 is written even while batches
        // may still be running.
        boolean await = countDownLatch.await(120, TimeUnit.MINUTES);
        if (!await) {
            log.error("添加人员超时：{}", calTaskId);
        }
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(calTaskId),
            CalPersonAddProgressInfo.class);
        // 处理完毕，更新状态
        progress.setStatus(2);
        SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);
    }
}
