/*
 * Gives each failure cause the text code, "1" to "5", that is written to failtype. Lookups compare
 * getCode() with the stored value.
 */
package kd.swc.hsbp.common.enums;

/**
 * Why a calculation detail row failed (hsas_caldetail.failtype).
 */
public enum FailureTypeEnum {

    ANALYSIS_FAIL("1"),
    CHECK_FAIL("2"),
    CANCELCAL_FAIL("3"),
    PULLTAX_FAIL("4"),
    CAL_FAIL("5");

    private final String code;

    FailureTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
