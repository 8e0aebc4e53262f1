/*
 * Stand-in for the platform's request context: who runs the work and under which trace id, kept
 * per thread. A thread that has none gets a copy of one default context created at first use.
 */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final RequestContext DEFAULT = new RequestContext(1L, UUID.randomUUID().toString().replace("-", ""));

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(() -> DEFAULT.copy());

    private final long currUserId;

    private final String traceId;

    private RequestContext(long currUserId, String traceId) {
        this.currUserId = currUserId;
        this.traceId = traceId;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Installs a copy of the given context on the current thread and returns the copy. */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = context.copy();
        CURRENT.set(copy);
        return copy;
    }

    public RequestContext copy() {
        return new RequestContext(currUserId, traceId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getTraceId() {
        return traceId;
    }
}
