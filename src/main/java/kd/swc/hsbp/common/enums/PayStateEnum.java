package kd.swc.hsbp.common.enums;

/**
 * Pay state of a calculation person (hsas_calperson.paystatus); any state other than "0"
 * means a release detail was created.
 */
public enum PayStateEnum {

    UNCREATE("0", "未生成发放明细"),
    UNPAY("3", "未发放");

    private final String code;
    private final String desc;

    PayStateEnum(String code, String desc) {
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
