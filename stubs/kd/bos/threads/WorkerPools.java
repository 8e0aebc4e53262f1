/*
 * Stand-in for the platform's managed thread pools: fixed pools of daemon threads that share one
 * count of queued and running tasks, so awaitIdle can wait until all work, including the work
 * that tasks start, is done.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkerPools {

    private static final Object IDLE = new Object();

    private static int pending;

    public static ExecutorService newFixedThreadPool(String name, int size) {
        AtomicInteger number = new AtomicInteger();
        return new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, name + "-" + number.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }) {
            @Override
            public void execute(Runnable command) {
                change(1);
                try {
                    super.execute(command);
                } catch (RejectedExecutionException e) {
                    change(-1);
                    throw e;
                }
            }

            @Override
            protected void afterExecute(Runnable runnable, Throwable throwable) {
                change(-1);
            }
        };
    }

    private static void change(int delta) {
        synchronized (IDLE) {
            pending += delta;
            if (pending == 0) {
                IDLE.notifyAll();
            }
        }
    }

    /** Waits until no pool has a queued or running task. */
    public static void awaitIdle() {
        synchronized (IDLE) {
            while (pending > 0) {
                try {
                    IDLE.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
