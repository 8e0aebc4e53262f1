package kd.swc.hsbp.common.enums;

/**
 * Failure type of a history-data verification detail.
 */
public enum MigrationFailTypeEnum {

    FAIL_TYPE_RELATION("3");

    private final String code;

    MigrationFailTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
