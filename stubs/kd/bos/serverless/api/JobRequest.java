/*
 * Stand-in for the platform's serverless job request: the job name, its argument and a new job id.
 */
package kd.bos.serverless.api;

import java.io.Serializable;
import java.util.UUID;

public class JobRequest {

    private final String jobid = UUID.randomUUID().toString();

    private final String jobName;

    private final Serializable params;

    public JobRequest(String jobName, Serializable params) {
        this.jobName = jobName;
        this.params = params;
    }

    public String getJobid() {
        return jobid;
    }

    public String getJobName() {
        return jobName;
    }

    public Serializable getParams() {
        return params;
    }
}
