/*
 * After saving: one message per salary file whose details were written without a valid bank card.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class NotBankCardValidator {

    public List<String> validator(Map<Long, String> salaryFileNotBankCardMap) {
        List<String> errMsg = new ArrayList<>(salaryFileNotBankCardMap.size());
        String text = ResManager.loadKDString("编号为%s的档案：缺少有效的个人收款卡，请维护后重试。",
                "NotBankCardValidator_0", "swc-hscs-business", new Object[0]);
        salaryFileNotBankCardMap.values().forEach(number -> errMsg.add(String.format(Locale.ROOT, text, number)));
        return errMsg;
    }
}
