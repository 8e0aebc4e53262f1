/*
 * Records transfer tasks for calculation-table rows that changed.
 */
package kd.swc.hsbp.business.trans;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TransCaltableCommonHelper {

    /**
     * Adds a waiting transfer task (hsas_caltabletrans, status "0") for the task's calculation
     * table rows, telling what changed them ("cal" for a calculation or its cancellation).
     */
    public static void addTransTask(Long calTaskId, String transType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltabletrans");
        DynamicObject transTask = helper.generateEmptyDynamicObject();
        transTask.set("caltask", calTaskId);
        transTask.set("transtype", transType);
        transTask.set("status", "0");
        transTask.set("createtime", new Date());
        helper.save(new DynamicObject[] {transTask});
    }
}
