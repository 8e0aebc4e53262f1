/*
 * Stand-in for the platform's serverless submission: submit runs the Job registered as
 * job.NAME=class in registry.properties on a worker thread, with a copy of the submitter's
 * RequestContext, and returns the job id without waiting. The timeout is the platform's limit for
 * scaling out; this stand-in runs the job in process and does not limit it.
 */
package kd.bos.serverless.api;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.registry.Registry;
import kd.bos.threads.WorkerPools;

public class ServerlessFactory {

    private static final Log LOG = LogFactory.getLog(ServerlessFactory.class);

    private static final ExecutorService POOL = WorkerPools.newFixedThreadPool("serverless", 4);

    private static final Submitter SUBMITTER = (request, timeout) -> {
        Job job = (Job) Registry.instance("job." + request.getJobName());
        RequestContext context = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.copyAndSet(context);
            try {
                job.execute(request.getJobid(), request.getParams());
            } catch (RuntimeException e) {
                LOG.error("serverless job {} ({}) failed", request.getJobid(), request.getJobName(), e);
            }
        });
        return request.getJobid();
    };

    public static Submitter createSubmitter() {
        return SUBMITTER;
    }

    /** Submits job requests. */
    public interface Submitter {

        String submit(JobRequest request, int timeout);
    }
}
