package kd.swc.hsbp.common.enums;

/**
 * Tax state of a calculation person (hsas_calperson.taxstatus).
 */
public enum TaxStateEnum {

    UNPUSH("0"),
    PUSHED("1"),
    TAX_CALED("2"),
    TAXCAL_FAIL("3"),
    DECLARED("4");

    private final String code;

    TaxStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
