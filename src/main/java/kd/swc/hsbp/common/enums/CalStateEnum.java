/*
 * Codes are numeric strings from "1" to "19", so sorting by the stored text is lexical: "10" comes
 * before "2". Compare codes only for equality.
 */
package kd.swc.hsbp.common.enums;

/**
 * Calculation state of a calculation person (hsas_calperson.calstatus).
 */
public enum CalStateEnum {

    UNCAL("1"),
    CALING("2"),
    PRECAL_CALED("3"),
    PRECAL_ERROR("4"),
    PUSHTAX_ERROR("5"),
    TAXCAL_ERROR("6"),
    PULLTAX_ERROR("7"),
    TAX_CALED("8"),
    AFTERCAL_ERROR("9"),
    ALL_CALED("10"),
    PARTIAL_CALED("11"),
    CANCELCALING("12"),
    CANCELCAL_ERROR("13"),
    AUDIT("14"),
    WAIT_APPROVALED("15"),
    APPROVALING("16"),
    APPROVALED_NOT_PASS("17"),
    APPROVAL("18"),
    APPROVALED("19");

    private final String code;

    CalStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
