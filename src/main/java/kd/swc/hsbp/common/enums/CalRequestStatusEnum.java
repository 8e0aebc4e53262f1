package kd.swc.hsbp.common.enums;

/**
 * Status of a calculation request.
 */
public enum CalRequestStatusEnum {

    FINISHED("2", "已完成");

    private final String code;
    private final String desc;

    CalRequestStatusEnum(String code, String desc) {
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
