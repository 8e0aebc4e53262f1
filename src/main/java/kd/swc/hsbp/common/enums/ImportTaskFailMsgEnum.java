/*
 * Each constant carries a fixed Chinese message that getMsg() returns unchanged. The text is not
 * localized here, so editing a message changes exactly what users see.
 */
package kd.swc.hsbp.common.enums;

/**
 * Why a written-in history row's calculation person cannot be removed.
 */
public enum ImportTaskFailMsgEnum {

    HAS_DEPLOY_RELEASE_SALARY_SLIP("核算人员已发布工资条"),
    HAS_CREATE_RELEASE_DETAIL("核算人员已生成发放明细"),
    HAS_CREATE_ALLOT_DETAIL("核算人员已生成分摊明细"),
    CALPERSON_NEED_UNCAL("核算人员已计算，请先取消计算"),
    CALPERSON_HAS_OVER_STEP("核算人员已进入审核或审批"),
    CALPERSON_IS_CALLING("核算人员正在计算中");

    private final String desc;

    ImportTaskFailMsgEnum(String desc) {
        this.desc = desc;
    }

    public String getMsg() {
        return desc;
    }
}
