/*
 * First link for creating pay details again: besides the calculation status, the person's
 * details must exist and be unpaid.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.List;

import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

public class ResendStatusValidator extends CalStatusValidator {

    @Override
    List<String> validator(CreatePayDetailDTO calPerson) {
        List<String> errMsg = checkCalStatus(calPerson);
        String payStatus = calPerson.getCalPerson().getString("paystatus");
        if (errMsg.isEmpty() && !PayStateEnum.UNPAY.getCode().equals(payStatus)) {
            errMsg.add(fileMessage(calPerson, "发放状态不是未发放，无法重新生成发放明细。", "ResendStatusValidator_0"));
        }
        return next(calPerson, errMsg);
    }
}
