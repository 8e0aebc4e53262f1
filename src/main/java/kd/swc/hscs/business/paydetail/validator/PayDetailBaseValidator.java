/*
 * A link of the pay-detail validator chain: a link returns its own errors, or, when it found none,
 * what the next link returns.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

public abstract class PayDetailBaseValidator {

    private PayDetailBaseValidator nextValidator;

    abstract List<String> validator(CreatePayDetailDTO calPerson);

    public PayDetailBaseValidator getNextValidator() {
        return nextValidator;
    }

    public void setNextValidator(PayDetailBaseValidator nextValidator) {
        this.nextValidator = nextValidator;
    }

    /**
     * This link's errors, or the next link's result when there are none.
     */
    List<String> next(CreatePayDetailDTO calPerson, List<String> errMsg) {
        return errMsg.isEmpty() && nextValidator != null ? nextValidator.validator(calPerson) : errMsg;
    }

    /**
     * The message for the person's salary file: "编号为{number}的档案：" and the reason.
     */
    static String fileMessage(CreatePayDetailDTO calPerson, String reason, String key) {
        return String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：" + reason, key,
                "swc-hscs-business", new Object[0]), calPerson.getCalPerson().getString("salaryfilev.number"));
    }
}
