/*
 * The salary file a pay item belongs to, by id and number, for the bank card message.
 */
package kd.swc.hscs.business.paydetail.entity;

public class PaySalaryFileDTO {

    private final Long salaryFileId;

    private final String salaryFileNumber;

    public PaySalaryFileDTO(Long salaryFileId, String salaryFileNumber) {
        this.salaryFileId = salaryFileId;
        this.salaryFileNumber = salaryFileNumber;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }
}
