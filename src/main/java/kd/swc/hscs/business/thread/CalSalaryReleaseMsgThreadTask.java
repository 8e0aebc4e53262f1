/*
 * Sends the release notification of the salary slips one batch of a slip run has written: on a pool
 * thread, under a copy of the caller's request context, it asks the payslip service to notify the
 * persons of those slips. A failure is logged only, the slips stay saved.
 */
package kd.swc.hscs.business.thread;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 工资单发布消息线程任务
 */
public class CalSalaryReleaseMsgThreadTask implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(CalSalaryReleaseMsgThreadTask.class);

    private RequestContext requestContext;

    private List<CalSalarySlipDTO> calSalarySlipList;

    public CalSalaryReleaseMsgThreadTask(RequestContext requestContext, List<CalSalarySlipDTO> calSalarySlipList) {
        this.requestContext = requestContext;
        this.calSalarySlipList = calSalarySlipList;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(requestContext);
        List<Long> salarySlipIds = calSalarySlipList.stream().map(CalSalarySlipDTO::getPrimaryKey).collect(Collectors.toList());
        try {
            SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "sendReleaseMessage", new Object[]{salarySlipIds});
        } catch (Exception e) {
            LOGGER.error("send salary slip release message fail,salarySlipIds = " + salarySlipIds, e);
        }
    }
}
