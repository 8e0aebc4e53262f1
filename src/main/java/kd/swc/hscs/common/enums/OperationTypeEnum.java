/*
 * Types of the operations recorded against a calculation record (hsas_caloperation).
 */
package kd.swc.hscs.common.enums;

public enum OperationTypeEnum {
    /** A calculation request was analysed and its batches sent out. */
    EXPAND("1"),
    /** Calculation results of persons were cancelled. */
    CANCELCAL("2"),
    /** The results of one calculated batch were saved. */
    SAVECALDATA("3");

    private final String code;

    OperationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
