/*
 * Link of the chain: the person's salary file must have a current pay setting.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

public class PaySettingValidator extends PayDetailBaseValidator {

    @Override
    List<String> validator(CreatePayDetailDTO calPerson) {
        List<String> errMsg = new ArrayList<>(1);
        if (calPerson.getPaySetting() == null) {
            errMsg.add(fileMessage(calPerson, "不存在有效的发放设置，无法生成发放明细。", "PaySettingValidator_0"));
        }
        return next(calPerson, errMsg);
    }
}
