/*
 * Builds and runs the checks that decide whether a calculated person may get a pay detail. init()
 * picks the validators for the creation type and links the status, pay-item and pay-setting checks
 * into a chain, so validator() only has to call the head of that chain. The exchange-rate and
 * bank-card checks sit outside the chain and are called on their own, each with its own map.
 * init() must run before any validation method, because every validator field stays null until
 * then.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;

public class CalPayDetailValidatorService {

    private CreatePayDetailType type;
    private PayDetailBaseValidator calStatusValidator;
    private PayDetailBaseValidator calPayItemValidator;
    private PayDetailBaseValidator paySettingValidator;
    private ExchangeRateValidator exchangeRateValidator;
    private ResendStatusValidator resendStatusValidator;
    private NotBankCardValidator notBankCardValidator;
    /**
     * Passed on to CalPayItemValidator; when true, a person whose pay-out items are all zero is
     * accepted. The one-argument constructor sets it to false.
     */
    private boolean isCanNetProjectZero;

    public CalPayDetailValidatorService(CreatePayDetailType type) {
        this.type = type;
        this.isCanNetProjectZero = false;
    }

    public CalPayDetailValidatorService(CreatePayDetailType type,boolean isCanNetProjectZero) {
        this.type = type;
        this.isCanNetProjectZero=isCanNetProjectZero;
    }

    /**
     * NORMAL and RESEND differ only in the head of the chain: a calculation-status check versus a
     * resend-status check. For any other type no validator is created.
     */
    public void init() {
        switch (type) {
            case NORMAL:
                calStatusValidator = new CalStatusValidator();
                calPayItemValidator = new CalPayItemValidator(isCanNetProjectZero);
                paySettingValidator = new PaySettingValidator();
                exchangeRateValidator = new ExchangeRateValidator();
                notBankCardValidator = new NotBankCardValidator();
                setValidatorALG();
                break;
            case RESEND:
                resendStatusValidator = new ResendStatusValidator();
                calPayItemValidator = new CalPayItemValidator(isCanNetProjectZero);
                paySettingValidator = new PaySettingValidator();
                exchangeRateValidator = new ExchangeRateValidator();
                notBankCardValidator = new NotBankCardValidator();
                setValidatorResendALG();
                break;
            default:
                break;
        }
    }

    /**
     * A link hands on to the next one only when it found no errors, as CalPayItemValidator shows,
     * so the first failing check ends the chain.
     */
    private void setValidatorALG() {
        calStatusValidator.setNextValidator(calPayItemValidator);
        calPayItemValidator.setNextValidator(paySettingValidator);
    }
    private void setValidatorResendALG(){
        resendStatusValidator.setNextValidator(calPayItemValidator);
        calPayItemValidator.setNextValidator(paySettingValidator);
    }

    /**
     * Returns the errors of the first failing link. It returns an empty list when every link
     * passes or when the type is neither NORMAL nor RESEND.
     */
    public List<String> validator(CreatePayDetailDTO calPerson) {
        List<String> errMsg = new ArrayList<>(10);
        switch (type) {
            case NORMAL:
                errMsg = calStatusValidator.validator(calPerson);
                break;
            case RESEND:
                errMsg = resendStatusValidator.validator(calPerson);
                break;
            default:
                break;
        }
        return errMsg;
    }

    public List<String> validatorExchange(Map<String, ExchangeRateError> currencyIdsMapCurrencyNames) {
        return exchangeRateValidator.validator(currencyIdsMapCurrencyNames);

    }
    public List<String> validatorBankCard(Map<Long,String> salaryFileNotBankCardMap){
        return notBankCardValidator.validator(salaryFileNotBankCardMap);
    }
}
