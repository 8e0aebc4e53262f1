/*
 * Order in which a person's pay items are paid, highest code first: entries for a named salary
 * item before entries for the other items, and on each, fixed amounts before proportions, so a
 * proportion shares out what the fixed amounts left.
 */
package kd.swc.hscs.business.paydetail.entity;

public enum PriorityEnum {

    ITEM_AMOUNT(4),
    ITEM_PROPORTION(3),
    OTHER_AMOUNT(2),
    OTHER_PROPORTION(1);

    /**
     * Pay setting entry "paymentway" of a fixed amount; any other value is a proportion.
     */
    public static final String PAYMENTWAY_AMOUNT = "1";

    private final int code;

    PriorityEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @param salaryItemMark "1" for a named salary item, "0" or "2" for the other items
     * @param paymentWay "1" fixed amount, else proportion
     */
    public static PriorityEnum getProportionEnumByPaymentWay(String salaryItemMark, String paymentWay) {
        boolean amount = PAYMENTWAY_AMOUNT.equals(paymentWay);
        if ("0".equals(salaryItemMark) || "2".equals(salaryItemMark)) {
            return amount ? OTHER_AMOUNT : OTHER_PROPORTION;
        }
        return amount ? ITEM_AMOUNT : ITEM_PROPORTION;
    }
}
