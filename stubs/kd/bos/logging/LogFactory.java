/*
 * Stand-in for the platform's log factory: every log writes to stderr.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }
}
