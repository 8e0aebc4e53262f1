/*
 * Insurance data that a calculation took for its persons (hsas_insurancedata).
 */
package kd.swc.hscs.business.cal.insurance;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class InsuranceHelper {

    /**
     * Deletes the persons' insurance data of that payroll date.
     */
    public static void rollbackInsuranceData(List<Long> calPersonIdList, Date payRollDate) {
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
        filter.and("payrolldate", "=", payRollDate);
        new SWCDataServiceHelper("hsas_insurancedata").deleteByFilter(filter.toArray());
    }
}
