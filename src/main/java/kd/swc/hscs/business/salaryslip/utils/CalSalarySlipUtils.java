/*
 * Shared steps of the salary slip run: the app parameter that holds the serverless switch, and the
 * message that hands one batch of a slip run to the payslip service.
 */
package kd.swc.hscs.business.salaryslip.utils;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.mq.MessageQueue;

public class CalSalarySlipUtils {

    /**
     * Queue the payslip service consumes one batch of a slip run from.
     */
    public static final String SALARY_SLIP_BATCH_QUEUE = "hspp_calsalaryslip_batch";

    /**
     * The calculation app's parameter for the root org, where useserverless is kept.
     */
    public static AppParam getAppParam() {
        AppParam appParam = new AppParam();
        appParam.setAppId("/UHLXNRR9KPZ");
        appParam.setOrgId(100000L);
        appParam.setViewType("15");
        return appParam;
    }

    /**
     * Sends one batch (record id, batch id, view flag, precisions and task infos) to the payslip
     * service.
     */
    public static void sendBatchCalMessage(Map<String, Object> calParams) {
        MessageQueue.publish(SALARY_SLIP_BATCH_QUEUE, calParams);
    }
}
