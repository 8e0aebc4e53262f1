/*
 * Maps each task state to the text code stored in taskstatus. Match stored values with getCode(),
 * not name() or ordinal().
 */
package kd.swc.hsbp.common.enums;

/**
 * State of a payroll task (hsas_calpayrolltask.taskstatus).
 */
public enum CalPayrollTaskStateEnum {

    CREATE("1"),
    CALING("2"),
    PARTIAL_CALED("3"),
    ALL_CALED("4");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
