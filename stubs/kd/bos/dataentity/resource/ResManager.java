/*
 * Stand-in for the platform's multi-language text resources: the text given is the only language,
 * with {0}, {1}... filled from the arguments when there are any.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
