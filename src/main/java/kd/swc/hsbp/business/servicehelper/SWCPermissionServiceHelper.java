/*
 * The current user's data permission on an entity, from the platform's permission settings
 * (system property swc.permission.ENTITY: "none" means no permission; absent means all data).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    /**
     * The data rule filters that limit the user's rows of the entity under the app and permission
     * item: null when the user has no permission, an empty list when no rule limits the data.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        if ("none".equals(System.getProperty("swc.permission." + entityNumber))) {
            return null;
        }
        return new ArrayList<>(0);
    }
}
