/*
 * Carries one slip between the payroll side and the payslip service as a plain serializable bean:
 * each field is private, read through a getter and, for most, written through a setter, with no
 * validation or derived values. No serialVersionUID is declared, so Java derives one from the
 * class shape. Adding, removing or retyping a field changes it, and a peer still holding the old
 * class then fails to deserialize.
 */
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.Date;

/**
 * One salary slip built by the payslip service; update true means the slip already exists
 * (primaryKey) and only its send fields and dates change. lastVersion is "1" for the newest slip.
 */
public class CalSalarySlipDTO implements Serializable {

    /**
     * Paired with update: it names the existing slip only when update is true.
     */
    private Long primaryKey;

    /**
     * Boxed and without a default, so it is null until set. Testing it with if (getUpdate()) then
     * throws NullPointerException on unboxing, while Boolean.TRUE.equals(getUpdate()) treats null
     * as false.
     */
    private Boolean update;

    private Long calpersonId;

    private Long personId;

    private Long salaryfileId;

    private Long salaryfilevId;

    /**
     * A java.util.Date keeps a time of day, so two slips of the same payroll day compare unequal
     * if their times differ.
     */
    private Date payrolldate;

    /**
     * This is an Integer here but a Long in CalTaskInfo.getCalCount(), so copying the task's count
     * needs a conversion such as intValue(), which silently wraps any value beyond Integer range.
     */
    private Integer calcount;

    private Date startdate;

    private Date enddate;

    private Long paysubjectId;

    private Long paysubjectvId;

    private String caption;

    private String remark;

    private Long salaryviewId;

    private Long salaryviewvId;

    private String encryptLevel;

    private String encryptType;

    /**
     * Held as raw JSON text; this class neither parses nor checks it, so a malformed string passes
     * through unchanged.
     */
    private String structureJsonString;

    /**
     * A text code rather than a Boolean, so it must be compared with equals; == on strings
     * compares references.
     */
    private String issend;

    private Boolean invalidNotEdit;

    private Long creator;

    private Long modifier;

    private Date createtime;

    private Date sendtime;

    /**
     * Text, so the newest-slip test is "1".equals(getLastVersion()), which is also null-safe when
     * the field is unset.
     */
    private String lastVersion;

    public Long getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(Long primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Boolean getUpdate() {
        return update;
    }

    public void setUpdate(Boolean update) {
        this.update = update;
    }

    public Long getCalpersonId() {
        return calpersonId;
    }

    public void setCalpersonId(Long calpersonId) {
        this.calpersonId = calpersonId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getSalaryfileId() {
        return salaryfileId;
    }

    public void setSalaryfileId(Long salaryfileId) {
        this.salaryfileId = salaryfileId;
    }

    public Long getSalaryfilevId() {
        return salaryfilevId;
    }

    public void setSalaryfilevId(Long salaryfilevId) {
        this.salaryfilevId = salaryfilevId;
    }

    public Date getPayrolldate() {
        return payrolldate;
    }

    public void setPayrolldate(Date payrolldate) {
        this.payrolldate = payrolldate;
    }

    public Integer getCalcount() {
        return calcount;
    }

    public void setCalcount(Integer calcount) {
        this.calcount = calcount;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public Long getPaysubjectId() {
        return paysubjectId;
    }

    public Long getPaysubjectvId() {
        return paysubjectvId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getRemark() {
        return remark;
    }

    public Long getSalaryviewId() {
        return salaryviewId;
    }

    public void setSalaryviewId(Long salaryviewId) {
        this.salaryviewId = salaryviewId;
    }

    public Long getSalaryviewvId() {
        return salaryviewvId;
    }

    public void setSalaryviewvId(Long salaryviewvId) {
        this.salaryviewvId = salaryviewvId;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public String getStructureJsonString() {
        return structureJsonString;
    }

    public void setStructureJsonString(String structureJsonString) {
        this.structureJsonString = structureJsonString;
    }

    public String getIssend() {
        return issend;
    }

    public void setIssend(String issend) {
        this.issend = issend;
    }

    public Boolean getInvalidNotEdit() {
        return invalidNotEdit;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getSendtime() {
        return sendtime;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }
}
