package kd.sdk.swc.hscs.common.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Event of the afterCreatePayDetail extension point: the payroll task and the pay detail rows
 * built for it, before they are checked and saved.
 */
public class AfterCreatePayDetailEvent {

    private Long calPayRollTaskId;
    private DynamicObjectCollection payDetails;

    public AfterCreatePayDetailEvent(Long calPayRollTaskId, DynamicObjectCollection payDetails) {
        this.calPayRollTaskId = calPayRollTaskId;
        this.payDetails = payDetails;
    }

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public DynamicObjectCollection getPayDetails() {
        return payDetails;
    }
}
