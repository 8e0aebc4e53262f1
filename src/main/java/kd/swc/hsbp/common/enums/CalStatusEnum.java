package kd.swc.hsbp.common.enums;

/**
 * Status of a calculation detail row (hsas_caldetail.calstatus): calculating, success, failure.
 */
public enum CalStatusEnum {

    CALING("0"),
    SUCCESS("1"),
    FAIL("2");

    private final String code;

    CalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
