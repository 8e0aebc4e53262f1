/*
 * Stand-in for the platform's serverless job, registered for a job name as job.NAME=class.
 */
package kd.bos.serverless.api;

public interface Job {

    void execute(String jobId, Object arg);
}
