/*
 * Submits one batch of a salary slip run as a serverless job on a pool thread, under a copy of the
 * caller's request context, the same way as a calculation batch. A failed submission is logged
 * with the job id.
 */
package kd.swc.hscs.business.thread;

import kd.bos.context.RequestContext;
import kd.bos.serverless.api.JobRequest;

/**
 * 生成工资单Serverless提交线程任务
 */
public class CalSalaryReleaseServerlessJobThreadTask extends ServerlessJobThreadTask {

    public CalSalaryReleaseServerlessJobThreadTask(JobRequest jobRequest, RequestContext requestContext) {
        super(jobRequest, requestContext);
    }
}
