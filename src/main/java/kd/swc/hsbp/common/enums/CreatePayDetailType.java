package kd.swc.hsbp.common.enums;

/**
 * How pay details are created: NORMAL for persons without a valid detail, RESEND to replace the
 * existing ones.
 */
public enum CreatePayDetailType {
    NORMAL,
    RESEND
}
