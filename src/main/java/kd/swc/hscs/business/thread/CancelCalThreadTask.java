/*
 * Cancels payroll calculation for one batch of persons on a worker thread. Under the caller's
 * request context it rolls back the given persons of a calculation task, then records a
 * cancel-calculation operation against the calculation record. That operation carries the trace
 * id, the cancel type and the rollback's success and fail counts. The latch passed in is shared
 * with the coordinating thread and is released once per task.
 */
package kd.swc.hscs.business.thread;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

/**
 * 取消算薪线程任务
 */
public class CancelCalThreadTask implements Runnable {
    private static final Log LOGGER = LogFactory.getLog(CancelCalThreadTask.class);
    
    private DynamicObject calTask;
    
    private List<Long> calPersonIdList;
    
    private Long calRecordId;
    
    private RequestContext requestContext;
    
    private CountDownLatch countDownLatch;
    
    private String cancelType;
    
    private String stopOperateKey;
    
    public CancelCalThreadTask(DynamicObject calTask, List<Long> calPersonIdList, Long calRecordId,
        RequestContext requestContext, CountDownLatch countDownLatch, String cancelType, String stopOperateKey) {
        this.calTask = calTask;
        this.calPersonIdList = calPersonIdList;
        this.calRecordId = calRecordId;
        this.requestContext = requestContext;
        this.countDownLatch = countDownLatch;
        this.cancelType = cancelType;
        this.stopOperateKey = stopOperateKey;
    }
    
    @Override
    public void run() {
        try {
            // Installs a copy of the caller's context on this pool thread, so the rollback and the
            // later RequestContext.get() trace id run under that context.
            RequestContext.copyAndSet(requestContext);
            // Taken before the rollback, so the recorded operation's start time covers the whole
            // rollback.
            Date startDate = new Date();
            LOGGER.info("cancelCal begin,calRecordId = {}", calRecordId);
            RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
            rollBackCalFilterService.rollBackCal(calTask, calPersonIdList, calRecordId, cancelType, stopOperateKey,
                false);
            // The counts are read only after rollBackCal returns.
            CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), cancelType,
                rollBackCalFilterService.getSuccessCount(), rollBackCalFilterService.getFailCount());
            CalUtils.addCalOperation(calRecordId, 0L, OperationTypeEnum.CANCELCAL.getCode(), startDate, operationVO);
            LOGGER.info("cancelCal end,calRecordId = {}", calRecordId);
        } catch (Exception e) {
            // Exceptions are logged but not rethrown, so a failed batch records no operation.
            LOGGER.error("cancelCal fail,calRecordId = {}", calRecordId);
            LOGGER.error("error msg:", e);
        } finally {
            // In finally, so the latch drops even on failure and a thread awaiting it is not left
            // blocked.
            countDownLatch.countDown();
        }
    }
}
