package kd.swc.hsbp.common.enums;

/**
 * Calculation state of a calculation person (hsas_calperson.calstatus).
 */
public enum CalStateEnum {

    UNCAL("1", "未计算"),
    CALING("2", "计算中"),
    PRECAL_CALED("3", "税前计算完成"),
    PRECAL_ERROR("4", "税前计算失败"),
    PUSHTAX_ERROR("5", "推送个税失败"),
    TAXCAL_ERROR("6", "个税计算失败"),
    PULLTAX_ERROR("7", "拉取个税失败"),
    TAX_CALED("8", "个税计算完成"),
    AFTERCAL_ERROR("9", "税后计算失败"),
    ALL_CALED("10", "计算完成"),
    PARTIAL_CALED("11", "部分计算完成"),
    CANCELCALING("12", "取消计算中"),
    CANCELCAL_ERROR("13", "取消计算失败"),
    AUDIT("14", "已审核"),
    WAIT_APPROVALED("15", "待审批"),
    APPROVALING("16", "审批中"),
    APPROVALED_NOT_PASS("17", "审批不通过"),
    APPROVAL("18", "已提交审批"),
    APPROVALED("19", "审批通过");

    private final String code;
    private final String desc;

    CalStateEnum(String code, String desc) {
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
