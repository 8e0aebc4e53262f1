/*
 * One pay-out salary item of a person and its balance in the calculation currency: the calculated
 * total, what is still to pay, what was paid, and the proportion items queued on it. The
 * proportion total is the balance left when the first proportion item is paid (after every fixed
 * amount, which is queued first); the last proportion item pays the remaining balance.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.math.BigDecimal;

public class PayAmountDTO {

    private final Long salaryItemId;

    private final Long dataRoundId;

    private final BigDecimal calTotal;

    private BigDecimal calRemain;

    private BigDecimal calAmountTotal = BigDecimal.ZERO;

    private BigDecimal calProportionTotal;

    private int proportionCounter;

    private final PayAmountCommonDTO payAmountCommon;

    public PayAmountDTO(Long salaryItemId, Long dataRoundId, BigDecimal calTotal, BigDecimal calRemain,
                        PayAmountCommonDTO payAmountCommon) {
        this.salaryItemId = salaryItemId;
        this.dataRoundId = dataRoundId;
        this.calTotal = calTotal;
        this.calRemain = calRemain;
        this.payAmountCommon = payAmountCommon;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public Long getDataRoundId() {
        return dataRoundId;
    }

    public BigDecimal getCalTotal() {
        return calTotal;
    }

    public BigDecimal getCalRemain() {
        return calRemain;
    }

    public void setCalRemain(BigDecimal calRemain) {
        this.calRemain = calRemain;
    }

    public BigDecimal getCalAmountTotal() {
        return calAmountTotal;
    }

    public void setCalAmountTotal(BigDecimal calAmountTotal) {
        this.calAmountTotal = calAmountTotal;
    }

    public BigDecimal getCalProportionTotal() {
        if (calProportionTotal == null) {
            calProportionTotal = calRemain;
        }
        return calProportionTotal;
    }

    /**
     * Counts one more proportion item queued on this salary item.
     */
    public void addProportionCounter() {
        proportionCounter++;
    }

    /**
     * Takes one proportion item off the count; true when it was the last one.
     */
    public boolean isLastCounter() {
        return --proportionCounter <= 0;
    }

    public PayAmountCommonDTO getPayAmountCommon() {
        return payAmountCommon;
    }
}
