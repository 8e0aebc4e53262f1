package kd.swc.hsbp.common.enums;

/**
 * Operations on a payroll task's calculation persons; the operation key names the task lock
 * the operation holds.
 */
public enum CalPersonOperationEnum {

    OP_CAL("cal"),
    OP_REFRESH("refresh"),
    OP_CREATEPAY("createpaydetail"),
    OP_CREATESALARY("createsalaryslip"),
    OP_RECOVERSALARY("recoversalaryslip");

    private final String code;

    CalPersonOperationEnum(String code) {
        this.code = code;
    }

    public String getOperationKey() {
        return code;
    }
}
