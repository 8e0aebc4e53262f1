/*
 * The salary apps' thread pools, one per kind of background work.
 */
package kd.swc.hsbp.business.threadpool;

import java.util.concurrent.ExecutorService;

import kd.bos.threads.WorkerPools;

public class SWCThreadPoolFactory {

    /**
     * Each pool is made once, during static initialisation, and its getter always returns that
     * same instance, so work submitted from different callers shares its threads. Nothing here
     * shuts a pool down, so a caller that shut one down would stop it for every later caller.
     */
    private static final ExecutorService CALPERSON_SAVE = WorkerPools.newFixedThreadPool("swc-calperson-save", 4);

    private static final ExecutorService SERVERLESS_CREATE = WorkerPools.newFixedThreadPool("swc-serverless-create", 4);

    private static final ExecutorService COMMON_ASYNC = WorkerPools.newFixedThreadPool("swc-common-async", 4);

    private static final ExecutorService CAL_CANCEL = WorkerPools.newFixedThreadPool("swc-cal-cancel", 4);

    public static ExecutorService getCalpersonSaveThreadPool() {
        return CALPERSON_SAVE;
    }

    public static ExecutorService getServerlessCreateThreadpool() {
        return SERVERLESS_CREATE;
    }

    public static ExecutorService getCommonAsyncThreadpool() {
        return COMMON_ASYNC;
    }

    public static ExecutorService getCalCancelThreadpool() {
        return CAL_CANCEL;
    }
}
