/*
 * Stand-in for the platform's calls to another app's service: invoke calls the public method of
 * that name and argument count on the class registered as service.APP.SERVICE=class.
 */
package kd.bos.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.registry.Registry;

public class ServiceRegistry {

    public static Object invoke(String app, String service, String method, Object... args) {
        Object target = Registry.instance("service." + app + "." + service);
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                try {
                    return candidate.invoke(target, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDException(e.getCause(), new ErrorCode("", String.valueOf(e.getCause())));
                } catch (IllegalAccessException e) {
                    throw new KDException(e, new ErrorCode("", e.getMessage()));
                }
            }
        }
        throw new KDException(app + "." + service + " has no method " + method + " taking " + args.length + " arguments");
    }
}
