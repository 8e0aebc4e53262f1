/*
 * Calculation requests (hsas_calrequest): one per calculation record.
 */
package kd.swc.hsbp.business.calrequest;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalRequestHelper {

    /**
     * Sets the status of the requests of the calculation record.
     */
    public static void updateCalRequest(Long recordId, String status) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
        DynamicObject[] requests = helper.query("id,status,modifytime", new QFilter[] {new QFilter("record", "=", recordId)});
        for (DynamicObject request : requests) {
            request.set("status", status);
            request.set("modifytime", new Date());
        }
        helper.update(requests);
    }
}
