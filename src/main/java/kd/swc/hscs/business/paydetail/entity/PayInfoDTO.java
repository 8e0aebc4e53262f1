/*
 * One pay detail to write: the paid share, the pay-org entry of the pay subject that pays it, and
 * the payee's bank card (null when the pay setting names no valid card).
 */
package kd.swc.hscs.business.paydetail.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class PayInfoDTO {

    private final PayAmountInfoDTO amountInfo;

    private final DynamicObject payOrgEntry;

    private final DynamicObject perBankCard;

    public PayInfoDTO(PayAmountInfoDTO amountInfo, DynamicObject payOrgEntry, DynamicObject perBankCard) {
        this.amountInfo = amountInfo;
        this.payOrgEntry = payOrgEntry;
        this.perBankCard = perBankCard;
    }

    public PayAmountInfoDTO getAmountInfo() {
        return amountInfo;
    }

    public DynamicObject getPayOrgEntry() {
        return payOrgEntry;
    }

    public DynamicObject getPerBankCard() {
        return perBankCard;
    }
}
