package kd.swc.hsbp.common.enums;

/**
 * Failure type of a history-data verification detail.
 */
public enum MigrationFailTypeEnum {

    FAIL_TYPE_RELATION("3", "关联关系校验失败");

    private final String code;
    private final String desc;

    MigrationFailTypeEnum(String code, String desc) {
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
