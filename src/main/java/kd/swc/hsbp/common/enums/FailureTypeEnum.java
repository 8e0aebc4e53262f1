package kd.swc.hsbp.common.enums;

/**
 * Why a calculation detail row failed (hsas_caldetail.failtype).
 */
public enum FailureTypeEnum {

    ANALYSIS_FAIL("1", "分析失败"),
    CHECK_FAIL("2", "校验失败"),
    CANCELCAL_FAIL("3", "取消计算失败"),
    PULLTAX_FAIL("4", "拉取个税失败"),
    CAL_FAIL("5", "计算失败");

    private final String code;
    private final String desc;

    FailureTypeEnum(String code, String desc) {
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
