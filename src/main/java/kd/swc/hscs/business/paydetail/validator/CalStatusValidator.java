/*
 * First link for creating pay details: the person's calculation must be audited or approved.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

public class CalStatusValidator extends PayDetailBaseValidator {

    /**
     * Runs the status check first. next moves on to the following link only when that check
     * returned no message.
     */
    @Override
    List<String> validator(CreatePayDetailDTO calPerson) {
        return next(calPerson, checkCalStatus(calPerson));
    }

    /**
     * Package-private so ResendStatusValidator can reuse it. A calstatus that matches neither the
     * audit code nor the approved code, including null, yields exactly one message; otherwise the
     * list is empty.
     */
    List<String> checkCalStatus(CreatePayDetailDTO calPerson) {
        List<String> errMsg = new ArrayList<>(1);
        String calStatus = calPerson.getCalPerson().getString("calstatus");
        if (!CalStateEnum.AUDIT.getCode().equals(calStatus) && !CalStateEnum.APPROVALED.getCode().equals(calStatus)) {
            errMsg.add(fileMessage(calPerson, "核算状态不是已审核或审批通过，无法生成发放明细。", "CalStatusValidator_0"));
        }
        return errMsg;
    }
}
