/*
 * Turns a person's paid shares into unsaved hsas_paydetail rows (one per share: salary item,
 * amounts in both currencies, rate, pay subject and paying org, bank card, unpaid and not
 * abandoned) and remembers the salary files whose rows have no valid bank card.
 */
package kd.swc.hscs.business.paydetail.createobject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayInfoDTO;

public class CalPayDetailInfoService {

    /**
     * Maps salary file id to salary file number. It keeps growing over all calls on this instance
     * and is never cleared, and a file seen again simply overwrites its own entry.
     */
    private final Map<Long, String> salaryFileNotBankCardMap = new HashMap<>(16);

    /**
     * Appends one row per share to saveDetailCollection without saving anything; an empty share
     * list adds no rows.
     */
    public void createPayDetailInfo(DynamicObject calPerson, List<PayInfoDTO> payInfoDTOList,
                                    DynamicObjectCollection saveDetailCollection) {
        // The helper is used only to create empty rows of the entity.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // The creator and the create time are read once, so every row made by one call carries the
        // same values.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (PayInfoDTO payInfo : payInfoDTOList) {
            PayAmountInfoDTO amountInfo = payInfo.getAmountInfo();
            // The pay setting entry supplies the pay currency and the pay subject, while the
            // amounts and the rate come from the share itself.
            DynamicObject entry = amountInfo.getPaySetting();
            ExchangeRateInfo exrateInfo = amountInfo.getExrateInfo();
            DynamicObject detail = helper.generateEmptyDynamicObject();
            detail.set("calpersonid", calPerson.getLong("id"));
            detail.set("caltask", calPerson.getLong("caltask.id"));
            detail.set("salaryfilehis", calPerson.getLong("salaryfilev.id"));
            detail.set("salaryitem", amountInfo.getSalaryItemId());
            detail.set("calcurrency", amountInfo.getCalCurrency().getLong("id"));
            detail.set("calamount", amountInfo.getCalAmount());
            detail.set("paycurrency", entry.getLong("currency.id"));
            detail.set("payamount", amountInfo.getPayAmount());
            detail.set("exchangerate", exrateInfo.getExchangeRate());
            detail.set("quotetype", exrateInfo.getQuoteType());
            detail.set("paysetting", amountInfo.getSalaryFilePaySettingVId());
            detail.set("paysubject", entry.getLong("paysubject.id"));
            DynamicObject payOrgEntry = payInfo.getPayOrgEntry();
            // The agent pay org, account and bank are set only when the share has a pay org entry;
            // otherwise those fields keep their defaults.
            if (payOrgEntry != null) {
                detail.set("agentpayorg", payOrgEntry.getLong("agentpayorg"));
                detail.set("agentpayaccount", payOrgEntry.getLong("agentpayaccount"));
                detail.set("agentpaybank", payOrgEntry.getLong("agentpaybank"));
            }
            // A share without a bank card still gets its row, only with no perbankcard. Its salary
            // file is recorded so that the caller can report it.
            if (payInfo.getPerBankCard() == null) {
                salaryFileNotBankCardMap.put(amountInfo.getSalaryFileDTO().getSalaryFileId(),
                        amountInfo.getSalaryFileDTO().getSalaryFileNumber());
            } else {
                detail.set("perbankcard", payInfo.getPerBankCard().getLong("id"));
            }
            detail.set("paystatus", PayStateEnum.UNPAY.getCode());
            detail.set("abandonedstatus", Boolean.FALSE);
            detail.set("creator", userId);
            detail.set("createtime", now);
            saveDetailCollection.add(detail);
        }
    }

    /**
     * Returns the live map itself, so the caller sees every file recorded by this instance so far.
     */
    public Map<Long, String> getSalaryFileNotBankCardMap() {
        return salaryFileNotBankCardMap;
    }
}
