/*
 * One paid share of a salary item: the pay setting entry it follows, the amounts in the
 * calculation and the pay currency, the rate used, and the salary file and pay setting version.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

/**
 * The four constructor values are fixed. Both amounts, the rate and the version id stay null until
 * their setters run, so code reading this object must not assume they are filled.
 */
public class PayAmountInfoDTO {

    private final Long salaryItemId;

    /**
     * The pay setting entry this share follows; CalPayDetailPayService reads its paysubject.id and
     * perbankcard.id to find the pay subject and bank card.
     */
    private final DynamicObject paySetting;

    private final DynamicObject calCurrency;

    private final PaySalaryFileDTO salaryFileDTO;

    /**
     * The share in the calculation currency held in calCurrency.
     */
    private BigDecimal calAmount;

    /**
     * The share in the pay currency. Nothing here ties it to calAmount; whoever sets the two must
     * keep them consistent with exrateInfo.
     */
    private BigDecimal payAmount;

    private ExchangeRateInfo exrateInfo;

    /**
     * Unlike the salary file, this is not set by the constructor and stays null until
     * setSalaryFilePaySettingVId is called.
     */
    private Long salaryFilePaySettingVId;

    public PayAmountInfoDTO(Long salaryItemId, DynamicObject paySetting, DynamicObject calCurrency,
                            PaySalaryFileDTO salaryFileDTO) {
        this.salaryItemId = salaryItemId;
        this.paySetting = paySetting;
        this.calCurrency = calCurrency;
        this.salaryFileDTO = salaryFileDTO;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public PaySalaryFileDTO getSalaryFileDTO() {
        return salaryFileDTO;
    }

    public BigDecimal getCalAmount() {
        return calAmount;
    }

    public void setCalAmount(BigDecimal calAmount) {
        this.calAmount = calAmount;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public ExchangeRateInfo getExrateInfo() {
        return exrateInfo;
    }

    public void setExrateInfo(ExchangeRateInfo exrateInfo) {
        this.exrateInfo = exrateInfo;
    }

    public Long getSalaryFilePaySettingVId() {
        return salaryFilePaySettingVId;
    }

    public void setSalaryFilePaySettingVId(Long salaryFilePaySettingVId) {
        this.salaryFilePaySettingVId = salaryFilePaySettingVId;
    }
}
