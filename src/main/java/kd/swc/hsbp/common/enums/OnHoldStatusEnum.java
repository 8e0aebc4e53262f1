package kd.swc.hsbp.common.enums;

/**
 * On-hold state of a salary file or calculation person (status / onholdstatus, stored as text).
 */
public enum OnHoldStatusEnum {

    STATUS_RELEASE(1),
    STATUS_ONHOLD(2),
    STATUS_TOPAY(3),
    STATUS_STOPPAY(4);

    private final int code;

    OnHoldStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
