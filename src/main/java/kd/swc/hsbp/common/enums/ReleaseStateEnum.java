package kd.swc.hsbp.common.enums;

/**
 * Payslip state of a calculation person (hsas_calperson.salarystatus): "1" no payslip issued
 * for the pay group, "2" payslip not yet released, then the states a payslip run reaches.
 */
public enum ReleaseStateEnum {

    RELEASED("3", "已发布"),
    RECOVERED("4", "已撤回"),
    RELEASEFAILED("5", "发布失败");

    private final String code;
    private final String desc;

    ReleaseStateEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
