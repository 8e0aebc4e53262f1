/*
 * Steps of the calculation operations: rolling back the accumulator data of calculation persons
 * and releasing the business lock the tax service holds for an operation.
 */
package kd.swc.hscs.business.cal.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class CalOperationHelper {

    private static final Log LOGGER = LogFactory.getLog(CalOperationHelper.class);

    /**
     * Deletes the accumulator data the persons' calculation in the task added. Accumulator data is
     * kept in the task's currency, so the rate date and rate table are not needed here.
     */
    public static void deleteAccData(List<Long> calPersonIdList, Date exRateDate, Long exRateTableId, Long calTaskId,
        boolean retroCal) {
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        new SWCDataServiceHelper("hsas_accresult").deleteByFilter(filter.toArray());
    }

    /**
     * Asks the tax service to release the business lock it holds for the operation key.
     */
    public static void invokeTaxReleaseOpResource(String operateKey, String countryId, String opType) {
        Map<String, Object> request = new HashMap<>(4);
        request.put("operateKey", operateKey);
        request.put("country", countryId);
        request.put("opType", opType);
        Object response = SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "release",
            new Object[] {request});
        LOGGER.info("invokeTaxReleaseOpResource operateKey = {}, response = {}", operateKey, response);
    }
}
