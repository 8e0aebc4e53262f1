package kd.swc.hsbp.common.enums;

/**
 * Payslip state of a calculation person (hsas_calperson.salarystatus): "1" no payslip issued
 * for the pay group, "2" payslip not yet released, then the states a payslip run reaches.
 */
public enum ReleaseStateEnum {

    RELEASED("3"),
    RECOVERED("4"),
    RELEASEFAILED("5");

    private final String code;

    ReleaseStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
