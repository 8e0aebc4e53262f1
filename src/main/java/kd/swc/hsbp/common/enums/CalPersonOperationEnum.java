package kd.swc.hsbp.common.enums;

/**
 * Operations on a payroll task's calculation persons; the operation key names the task lock
 * the operation holds.
 */
public enum CalPersonOperationEnum {

    OP_CAL("cal", "计算"),
    OP_REFRESH("refresh", "刷新人员"),
    OP_CREATEPAY("createpaydetail", "生成发放明细"),
    OP_CREATESALARY("createsalaryslip", "生成工资条"),
    OP_RECOVERSALARY("recoversalaryslip", "撤回工资条");

    private final String code;
    private final String desc;

    CalPersonOperationEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getOperationKey() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
