/*
 * Stand-in for the HR base's extension-point proxy: calls a replacement named by the system
 * property hr.plugin.<callBackServiceId> when one is set, else the default implementation.
 */
package kd.hr.hbp.business.service.diff;

import java.util.function.Function;

import kd.bos.registry.Registry;

public class HRPluginProxy<T> {

    private final T defaultImpl;

    private final Class<T> type;

    private final String callBackServiceId;

    HRPluginProxy(T defaultImpl, Class<T> type, String callBackServiceId) {
        this.defaultImpl = defaultImpl;
        this.type = type;
        this.callBackServiceId = callBackServiceId;
    }

    public <R> R callReplaceIfPresent(Function<T, R> call) {
        String replacement = System.getProperty("hr.plugin." + callBackServiceId);
        return call.apply(replacement == null ? defaultImpl : type.cast(Registry.newInstance(replacement)));
    }
}
