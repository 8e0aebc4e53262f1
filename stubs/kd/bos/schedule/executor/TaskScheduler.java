/*
 * Stand-in for the platform's scheduler: runs an AbstractTask in the calling thread under a copy
 * of the current RequestContext, then puts the caller's context back.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.registry.Registry;

public class TaskScheduler {

    public static void run(String taskClassName, Map<String, Object> params) {
        AbstractTask task = (AbstractTask) Registry.newInstance(taskClassName);
        RequestContext caller = RequestContext.get();
        try {
            task.execute(RequestContext.copyAndSet(caller), params);
        } finally {
            RequestContext.copyAndSet(caller);
        }
    }
}
