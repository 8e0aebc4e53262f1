package kd.swc.hsbp.common.enums;

/**
 * Status of a calculation detail row (hsas_caldetail.calstatus): calculating, success, failure.
 */
public enum CalStatusEnum {

    CALING("0", "计算中"),
    SUCCESS("1", "成功"),
    FAIL("2", "失败");

    private final String code;
    private final String desc;

    CalStatusEnum(String code, String desc) {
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
