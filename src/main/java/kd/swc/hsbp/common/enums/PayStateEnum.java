package kd.swc.hsbp.common.enums;

/**
 * Pay state of a calculation person (hsas_calperson.paystatus); any state other than "0"
 * means a release detail was created.
 */
public enum PayStateEnum {

    UNCREATE("0"),
    UNPAY("3");

    private final String code;

    PayStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
