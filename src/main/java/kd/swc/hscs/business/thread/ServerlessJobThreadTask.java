/*
 * Submits one batch of a salary calculation (or of a salary slip run) as a serverless job on a
 * pool thread, under a copy of the caller's request context. A failed submission is logged with the job id.
 */
package kd.swc.hscs.business.thread;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.serverless.api.JobRequest;
import kd.bos.serverless.api.ServerlessFactory;

public class ServerlessJobThreadTask implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(ServerlessJobThreadTask.class);

    /**
     * One hour, in seconds.
     */
    private static final int TIMEOUT = 60 * 60;

    private JobRequest jobRequest;

    private RequestContext requestContext;

    public ServerlessJobThreadTask(JobRequest jobRequest, RequestContext requestContext) {
        this.jobRequest = jobRequest;
        this.requestContext = requestContext;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(requestContext);
        try {
            ServerlessFactory.createSubmitter().submit(jobRequest, TIMEOUT);
            LOGGER.info("submit {} success,jobId = {}", jobRequest.getJobName(), jobRequest.getJobid());
        } catch (Exception e) {
            LOGGER.error("submit " + jobRequest.getJobName() + " fail,jobId = " + jobRequest.getJobid(), e);
        }
    }
}
