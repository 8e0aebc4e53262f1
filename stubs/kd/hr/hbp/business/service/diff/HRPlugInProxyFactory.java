/*
 * Stand-in for the HR base's factory of extension-point proxies. The last argument is the
 * platform's filter of extensions; this stand-in knows one replacement per extension point.
 */
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String callBackServiceId, Object filter) {
        return new HRPluginProxy<>(defaultImpl, type, callBackServiceId);
    }
}
