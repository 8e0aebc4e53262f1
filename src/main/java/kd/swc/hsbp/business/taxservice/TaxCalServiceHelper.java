/*
 * Tax calculation settings of a payroll task.
 */
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxCalServiceHelper {

    /**
     * Whether the task's calculation rule version has tax calculation on (calrulev.opentaxcal).
     */
    public static boolean getTaxCalEnableStatusByTask(DynamicObject calTask) {
        return calTask.getBoolean("calrulev.opentaxcal");
    }
}
