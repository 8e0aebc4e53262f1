package kd.swc.hsbp.common.enums;

/**
 * Type of a calculation tip message (hsas_caltipsmsg.type).
 */
public enum CalTipsTypeEnum {

    ACCORDER_CANCELCAL("3", "累计项顺序取消计算提示");

    private final String code;
    private final String desc;

    CalTipsTypeEnum(String code, String desc) {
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
