/*
 * Stand-in for the platform's system and application parameters: values are Java system
 * properties (-Duseserverless=true). "true" and "false" read as Boolean, other text as text.
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {

    /** The parameter named key, or null when it is not set. */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        String value = System.getProperty(key);
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }

    /** The requested keys that are set, with their values. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>();
        for (String key : customParam.getSearchKeySet()) {
            String value = System.getProperty(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        return values;
    }
}
