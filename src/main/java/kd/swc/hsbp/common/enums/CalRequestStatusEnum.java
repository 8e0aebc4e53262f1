/*
 * Holds one constant; getCode() gives the stored text "2" that queries compare against.
 */
package kd.swc.hsbp.common.enums;

/**
 * Status of a calculation request.
 */
public enum CalRequestStatusEnum {

    FINISHED("2");

    private final String code;

    CalRequestStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
