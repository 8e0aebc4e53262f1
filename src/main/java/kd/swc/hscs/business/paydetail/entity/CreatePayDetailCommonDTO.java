/*
 * What every person of one pay-detail batch shares: the pay group snapshot (currency, exchange-rate
 * table) and the pay-out salary items of the rule snapshot mapped to their rounding ids.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CreatePayDetailCommonDTO {

    private final DynamicObject payrollGroupHis;

    private final Map<Long, Long> payOutItemIdDataRoundIdMap;

    public CreatePayDetailCommonDTO(DynamicObject payrollGroupHis, Map<Long, Long> payOutItemIdDataRoundIdMap) {
        this.payrollGroupHis = payrollGroupHis;
        this.payOutItemIdDataRoundIdMap = payOutItemIdDataRoundIdMap;
    }

    public DynamicObject getPayrollGroupHis() {
        return payrollGroupHis;
    }

    public Map<Long, Long> getPayOutItemIdDataRoundIdMap() {
        return payOutItemIdDataRoundIdMap;
    }
}
