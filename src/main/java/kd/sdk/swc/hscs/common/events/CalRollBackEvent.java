package kd.sdk.swc.hscs.common.events;

import java.util.List;

/**
 * Event of the calRollBack extension point: the task, the persons asked to be rolled back, the
 * calculation record and the cancel type.
 */
public class CalRollBackEvent {

    private Long calTaskId;
    private List<Long> calPersonIdList;
    private Long calRecordId;
    private String cancelType;

    public CalRollBackEvent(Long calTaskId, List<Long> calPersonIdList, Long calRecordId, String cancelType) {
        this.calTaskId = calTaskId;
        this.calPersonIdList = calPersonIdList;
        this.calRecordId = calRecordId;
        this.cancelType = cancelType;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public List<Long> getCalPersonIdList() {
        return calPersonIdList;
    }

    public Long getCalRecordId() {
        return calRecordId;
    }

    public String getCancelType() {
        return cancelType;
    }
}
