package kd.swc.hsbp.common.enums;

/**
 * Type of a calculation tip message (hsas_caltipsmsg.type).
 */
public enum CalTipsTypeEnum {

    ACCORDER_CANCELCAL("3");

    private final String code;

    CalTipsTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
