package kd.sdk.swc.hsas.common.events.calperson;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Event of the afterPackagePerson extension point: the calculation person rows just built, before
 * they are saved, with the task's start and end dates.
 */
public class AfterAddCalpersonEvent {

    private DynamicObjectCollection calPersons;
    private Date startDate;
    private Date endDate;

    public AfterAddCalpersonEvent(DynamicObjectCollection calPersons) {
        this.calPersons = calPersons;
    }

    public DynamicObjectCollection getCalPersons() {
        return calPersons;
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
}
