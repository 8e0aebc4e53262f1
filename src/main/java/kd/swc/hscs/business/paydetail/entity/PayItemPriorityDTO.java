/*
 * A queued pay item: one pay setting entry applied to one salary item's balance, with its
 * priority. A proportion entry counts itself on the balance so the last one pays the rest.
 */
package kd.swc.hscs.business.paydetail.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class PayItemPriorityDTO {

    private final PayAmountDTO amountDTO;

    private final DynamicObject paySetting;

    private PriorityEnum priority;

    public PayItemPriorityDTO(PayAmountDTO amountDTO, DynamicObject paySetting) {
        this.amountDTO = amountDTO;
        this.paySetting = paySetting;
        if (!isAmount()) {
            amountDTO.addProportionCounter();
        }
    }

    public PayAmountDTO getAmountDTO() {
        return amountDTO;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public PriorityEnum getPriority() {
        return priority;
    }

    public void setPriority(PriorityEnum priority) {
        this.priority = priority;
    }

    /**
     * True for a fixed amount entry, false for a proportion entry.
     */
    public boolean isAmount() {
        return PriorityEnum.PAYMENTWAY_AMOUNT.equals(paySetting.getString("paymentway"));
    }
}
