/*
 * Finds, for each paid share of a person, the pay subject of its pay setting entry, the pay-org
 * entry of that subject that pays it, and the payee's bank card (null when the entry names none or
 * the card does not exist).
 */
package kd.swc.hscs.business.paydetail.payinfo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.CreatePayInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayInfoDTO;

public class CalPayDetailPayService {

    public List<PayInfoDTO> getPaySubjectPayInfo(CreatePayDetailDTO detailDTO, List<PayAmountInfoDTO> amountInfoList,
                                                 CreatePayInfoDTO createPayInfo) {
        List<PayInfoDTO> payInfoList = new ArrayList<>(amountInfoList.size());
        for (PayAmountInfoDTO amountInfo : amountInfoList) {
            DynamicObject entry = amountInfo.getPaySetting();
            DynamicObject paySubject = createPayInfo.getPaySubjectIdMap().get(entry.getLong("paysubject.id"));
            DynamicObject bankCard = createPayInfo.getPerBankCardIdMap().get(entry.getLong("perbankcard.id"));
            DynamicObject payOrgEntry = paySubject == null ? null : getPayOrgEntry(paySubject);
            payInfoList.add(new PayInfoDTO(amountInfo, payOrgEntry, bankCard));
        }
        return payInfoList;
    }

    /**
     * The pay-org entry of the subject that pays: its default entry, else its first one, else null.
     */
    private DynamicObject getPayOrgEntry(DynamicObject paySubject) {
        DynamicObjectCollection payOrgEntries = paySubject.getDynamicObjectCollection("payorgent");
        return payOrgEntries.stream().filter(payOrg -> payOrg.getBoolean("isdefault")).findFirst()
                .orElse(payOrgEntries.isEmpty() ? null : payOrgEntries.get(0));
    }
}
