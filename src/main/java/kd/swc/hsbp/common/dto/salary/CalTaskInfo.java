/*
 * Collects one payroll task's settings into a serializable bean that the payslip run reads. Its
 * fields are only held, never computed. The two collection getters return the stored collection
 * itself, so a caller that changes it changes this object too.
 */
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * What the payslip run needs to know of one payroll task: currency and precision, rule version,
 * dates, pay group and its summary views, and the rule's gross, net and pay-out salary items.
 */
public class CalTaskInfo implements Serializable {

    private Long taskId;

    private Long calCurrencyId;

    /**
     * Primitive int, so an unset scale reads 0 rather than null and cannot be told apart from a
     * currency with no decimals. Rounding with setScale(getCalCurrencyScale(), HALF_UP) would then
     * turn 12.50 into 13.
     */
    private int calCurrencyScale;

    private Long calrulevId;

    private Date payrollDate;

    /**
     * This is a Long here but an Integer in CalSalarySlipDTO, so copying it there needs a
     * narrowing conversion.
     */
    private Long calCount;

    private Date startDate;

    private Date endDate;

    /**
     * Held beside startDate and endDate as separate fields. This class never falls back from one
     * pair to the other, so a reader must choose which pair applies.
     */
    private Date customStartDate;

    private Date customEndDate;

    private Date payDate;

    private Long payrollgroupId;

    private String taskType;

    private List<Long> salarySlipSumViewList;

    /**
     * Boxed ids with no default: they are null when the rule's item is not set, so comparing one
     * with a primitive long unboxes it and throws.
     */
    private Long totalSalaryItemId;

    private Long netSalaryItemId;

    /**
     * A Set, so an item id added twice is kept once; contains() on it is the membership test for
     * pay-out items.
     */
    private Set<Long> payItemIdSet;

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public void setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
    }

    public int getCalCurrencyScale() {
        return calCurrencyScale;
    }

    public void setCalCurrencyScale(int calCurrencyScale) {
        this.calCurrencyScale = calCurrencyScale;
    }

    public void setCalrulevId(Long calrulevId) {
        this.calrulevId = calrulevId;
    }

    public Date getPayrollDate() {
        return payrollDate;
    }

    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    public Long getCalCount() {
        return calCount;
    }

    public void setCalCount(Long calCount) {
        this.calCount = calCount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getCustomStartDate() {
        return customStartDate;
    }

    public void setCustomStartDate(Date customStartDate) {
        this.customStartDate = customStartDate;
    }

    public Date getCustomEndDate() {
        return customEndDate;
    }

    public void setCustomEndDate(Date customEndDate) {
        this.customEndDate = customEndDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public void setPayrollgroupId(Long payrollgroupId) {
        this.payrollgroupId = payrollgroupId;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public List<Long> getSalarySlipSumViewList() {
        return salarySlipSumViewList;
    }

    public void setSalarySlipSumViewList(List<Long> salarySlipSumViewList) {
        this.salarySlipSumViewList = salarySlipSumViewList;
    }

    public Long getTotalSalaryItemId() {
        return totalSalaryItemId;
    }

    public void setTotalSalaryItemId(Long totalSalaryItemId) {
        this.totalSalaryItemId = totalSalaryItemId;
    }

    public Long getNetSalaryItemId() {
        return netSalaryItemId;
    }

    public void setNetSalaryItemId(Long netSalaryItemId) {
        this.netSalaryItemId = netSalaryItemId;
    }

    public Set<Long> getPayItemIdSet() {
        return payItemIdSet;
    }

    public void setPayItemIdSet(Set<Long> payItemIdSet) {
        this.payItemIdSet = payItemIdSet;
    }
}
