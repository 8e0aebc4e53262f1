/*
 * Calls a service of another app by app, service and method name.
 */
package kd.swc.hsbp.common.util;

import kd.bos.service.ServiceRegistry;

public class SWCMServiceUtils {

    /** Calls a service of the tax apps, such as "sitcs". */
    public static Object invokeSITService(String app, String service, String method, Object... args) {
        return ServiceRegistry.invoke(app, service, method, args);
    }

    /** Calls a service of the salary apps, such as "hspp". */
    public static Object invokeSWCService(String app, String service, String method, Object... args) {
        return ServiceRegistry.invoke(app, service, method, args);
    }
}
