/*
 * Lookups shared by all persons of a batch while rows are built: pay subjects and personal bank
 * cards by id.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CreatePayInfoDTO {

    private final Map<Long, DynamicObject> paySubjectIdMap;

    private final Map<Long, DynamicObject> perBankCardIdMap;

    public CreatePayInfoDTO(Map<Long, DynamicObject> paySubjectIdMap, Map<Long, DynamicObject> perBankCardIdMap) {
        this.paySubjectIdMap = paySubjectIdMap;
        this.perBankCardIdMap = perBankCardIdMap;
    }

    public Map<Long, DynamicObject> getPaySubjectIdMap() {
        return paySubjectIdMap;
    }

    public Map<Long, DynamicObject> getPerBankCardIdMap() {
        return perBankCardIdMap;
    }
}
