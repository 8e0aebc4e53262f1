/*
 * What all pay items of one person share: the calculation currency, the rate table and date, the
 * pay setting version, the salary file, and the rates already looked up for this person.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;

/**
 * The five values set in the constructor never change; only the rate map can be replaced later.
 */
public class PayAmountCommonDTO {

    private final DynamicObject calCurrency;

    private final DynamicObject exrateTable;

    private final Date exrateDate;

    private final Long salaryFilePaySettingVId;

    private final PaySalaryFileDTO salaryFileDTO;

    /**
     * Starts empty and is not final. After setExrateMap, any reference taken earlier from
     * getExrateMap still points to the old map.
     */
    private Map<String, ExchangeRateInfo> exrateMap = new HashMap<>(4);

    /**
     * The references are stored as given, with no null checks. The pay setting version id is a
     * boxed Long and may be null.
     */
    public PayAmountCommonDTO(DynamicObject calCurrency, DynamicObject exrateTable, Date exrateDate,
                              Long salaryFilePaySettingVId, PaySalaryFileDTO salaryFileDTO) {
        this.calCurrency = calCurrency;
        this.exrateTable = exrateTable;
        this.exrateDate = exrateDate;
        this.salaryFilePaySettingVId = salaryFilePaySettingVId;
        this.salaryFileDTO = salaryFileDTO;
    }

    public DynamicObject getCalCurrency() {
        return calCurrency;
    }

    public DynamicObject getExrateTable() {
        return exrateTable;
    }

    public Date getExrateDate() {
        return exrateDate;
    }

    public Long getSalaryFilePaySettingVId() {
        return salaryFilePaySettingVId;
    }

    public PaySalaryFileDTO getSalaryFileDTO() {
        return salaryFileDTO;
    }

    /**
     * Returns the live map, not a copy, so a rate a caller puts in it stays on this object and is
     * seen by every later caller.
     */
    public Map<String, ExchangeRateInfo> getExrateMap() {
        return exrateMap;
    }

    public void setExrateMap(Map<String, ExchangeRateInfo> exrateMap) {
        this.exrateMap = exrateMap;
    }
}
