/*
 * Bundles one payslip batch result into a serializable bean that carries its two lists with it:
 * the slips to write and each person's status. It has no logic of its own.
 */
package kd.swc.hsbp.common.dto.salary;

import java.io.Serializable;
import java.util.List;

/**
 * A payslip batch result as the payslip service hands it back: the record, batch, task and
 * operation type ("2" recover, else create), the slips to write and each person's salary status.
 */
public class CalSalarySlipRecordDTO implements Serializable {

    private Long calTaskId;

    private String recordId;

    private String batchId;

    /**
     * Compared as text: "2".equals(getOperationType()) picks recover, and any other value, null
     * included, means create.
     */
    private String operationType;

    /**
     * No initializer, so both lists stay null until set; SWCListUtils.isEmpty treats null and
     * empty alike when a caller checks them.
     */
    private List<CalSalarySlipDTO> calSalarySlipList;

    private List<CalSalarySlipPersonRecordDTO> calPersonList;

    public Long getCalTaskId() {
        return calTaskId;
    }

    public void setCalTaskId(Long calTaskId) {
        this.calTaskId = calTaskId;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public List<CalSalarySlipDTO> getCalSalarySlipList() {
        return calSalarySlipList;
    }

    public void setCalSalarySlipList(List<CalSalarySlipDTO> calSalarySlipList) {
        this.calSalarySlipList = calSalarySlipList;
    }

    public List<CalSalarySlipPersonRecordDTO> getCalPersonList() {
        return calPersonList;
    }

    public void setCalPersonList(List<CalSalarySlipPersonRecordDTO> calPersonList) {
        this.calPersonList = calPersonList;
    }
}
