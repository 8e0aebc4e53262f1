/*
 * Follows state changes of the tax service's tax data. A message carries "taxState" (the new
 * TaxStateEnum code) and "calPersonIdList" (the calculation person ids, as Long); each listed
 * person takes the new tax state when its current one allows the change: declared from tax
 * calculated, tax calculated again from declared (declaration withdrawn), not pushed from pushed,
 * tax calculated or tax failed (tax data deleted at the tax service).
 */
package kd.swc.hscs.business.cal.tax.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.TaxStateEnum;

public class TaxDataStateUpdateService {

    private static final Log LOGGER = LogFactory.getLog(TaxDataStateUpdateService.class);

    /** New tax state to the tax states it may come from. */
    private static final Map<String, Set<String>> ALLOWED_FROM = Map.of(
        TaxStateEnum.DECLARED.getCode(), Set.of(TaxStateEnum.TAX_CALED.getCode()),
        TaxStateEnum.TAX_CALED.getCode(), Set.of(TaxStateEnum.DECLARED.getCode()),
        TaxStateEnum.UNPUSH.getCode(), Set.of(TaxStateEnum.PUSHED.getCode(), TaxStateEnum.TAX_CALED.getCode(),
            TaxStateEnum.TAXCAL_FAIL.getCode()));

    @SuppressWarnings("unchecked")
    public void checkAndUpdateTaxState(Map<String, Object> params) {
        String taxState = (String)params.get("taxState");
        List<Long> calPersonIdList = (List<Long>)params.get("calPersonIdList");
        Set<String> allowedFrom = ALLOWED_FROM.get(taxState);
        if (allowedFrom == null || calPersonIdList == null || calPersonIdList.isEmpty()) {
            LOGGER.info("checkAndUpdateTaxState: nothing to change, taxState = {}", taxState);
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] calPersonArr = helper.query("id,taxstatus,modifytime",
            new QFilter[] {new QFilter("id", "in", calPersonIdList)});
        List<DynamicObject> changedList = new ArrayList<>(calPersonArr.length);
        for (DynamicObject calPerson : calPersonArr) {
            if (allowedFrom.contains(calPerson.getString("taxstatus"))) {
                calPerson.set("taxstatus", taxState);
                calPerson.set("modifytime", new Date());
                changedList.add(calPerson);
            } else {
                LOGGER.info("calPersonId = {}: tax state {} may not change to {}", calPerson.getLong("id"),
                    calPerson.getString("taxstatus"), taxState);
            }
        }
        helper.update(changedList.toArray(new DynamicObject[0]));
        LOGGER.info("checkAndUpdateTaxState taxState = {}, changed {} of {}", taxState, changedList.size(),
            calPersonIdList.size());
    }
}
