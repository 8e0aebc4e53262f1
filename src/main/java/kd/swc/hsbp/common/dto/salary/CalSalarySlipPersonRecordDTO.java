package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;

/**
 * One calculation person of a payslip batch result and the salary status its slip reached.
 */
public class CalSalarySlipPersonRecordDTO implements Serializable {

    private Long calPersonId;

    private String salaryStatus;

    public Long getCalPersonId() {
        return calPersonId;
    }

    public void setCalPersonId(Long calPersonId) {
        this.calPersonId = calPersonId;
    }

    public String getSalaryStatus() {
        return salaryStatus;
    }

    public void setSalaryStatus(String salaryStatus) {
        this.salaryStatus = salaryStatus;
    }
}
