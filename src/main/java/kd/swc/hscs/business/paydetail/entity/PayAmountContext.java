/*
 * Runs the pay strategy chosen for one queued pay item.
 */
package kd.swc.hscs.business.paydetail.entity;

import kd.swc.hscs.business.paydetail.payamount.BasePayItemStrategy;

public class PayAmountContext {

    private final BasePayItemStrategy strategy;

    public PayAmountContext(BasePayItemStrategy strategy) {
        this.strategy = strategy;
    }

    public PayAmountInfoDTO getPayAmount(PayItemPriorityDTO payItemPriorityDTO) {
        return strategy.strategyMethod(payItemPriorityDTO);
    }
}
