package kd.swc.hsbp.common.enums;

/**
 * State of a payroll task (hsas_calpayrolltask.taskstatus).
 */
public enum CalPayrollTaskStateEnum {

    CREATE("1", "新建"),
    CALING("2", "计算中"),
    PARTIAL_CALED("3", "部分计算完成"),
    ALL_CALED("4", "计算完成");

    private final String code;
    private final String desc;

    CalPayrollTaskStateEnum(String code, String desc) {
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
