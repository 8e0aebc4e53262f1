package kd.swc.hsbp.common.enums;

/**
 * Tax state of a calculation person (hsas_calperson.taxstatus).
 */
public enum TaxStateEnum {

    UNPUSH("0", "未推送"),
    PUSHED("1", "已推送"),
    TAX_CALED("2", "个税已计算"),
    TAXCAL_FAIL("3", "个税计算失败"),
    DECLARED("4", "已申报");

    private final String code;
    private final String desc;

    TaxStateEnum(String code, String desc) {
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
