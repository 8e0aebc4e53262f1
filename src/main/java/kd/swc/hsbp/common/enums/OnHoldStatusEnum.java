package kd.swc.hsbp.common.enums;

/**
 * On-hold state of a salary file or calculation person (status / onholdstatus, stored as text).
 */
public enum OnHoldStatusEnum {

    STATUS_RELEASE(1, "已解冻"),
    STATUS_ONHOLD(2, "冻结中"),
    STATUS_TOPAY(3, "待发薪"),
    STATUS_STOPPAY(4, "停薪");

    private final int code;
    private final String desc;

    OnHoldStatusEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
