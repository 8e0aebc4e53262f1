/*
 * Reads and updates payroll tasks (hsas_calpayrolltask) for the jobs of this module.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

public class PayrollTaskHelper {

    /**
     * Frees the lock (hsas_tasklock) that the operation holds on the row of the entity, so the
     * operation can run on it again.
     */
    public static void release(String entityName, String dataId, String operationKey) {
        QFilter filter = new QFilter("entityname", "=", entityName);
        filter.and("dataid", "=", dataId);
        filter.and("operationkey", "=", operationKey);
        new SWCDataServiceHelper("hsas_tasklock").deleteByFilter(filter.toArray());
    }

    /**
     * Sets the task's status (taskstatus) from the states of its calculation persons; a task
     * that does not exist is left alone.
     */
    public static void updateCalPayRollTaskStatus(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,taskstatus", calTaskId);
        if (task != null) {
            task.set("taskstatus", getPayRollTaskState(calTaskId));
            taskHelper.updateOne(task);
        }
    }

    /**
     * The task state its calculation persons' states make: new while none is calculated,
     * calculating while any is being calculated or cancelled, calculated when all are calculated
     * or beyond (audit, approval), else partly calculated.
     */
    public static String getPayRollTaskState(Long calTaskId) {
        Set<String> calStatusSet = new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("calstatus",
            new QFilter[] {new QFilter("caltask", "=", calTaskId)}).stream()
            .map(row -> row.getString("calstatus")).collect(Collectors.toSet());
        if (calStatusSet.isEmpty() || Collections.singleton(CalStateEnum.UNCAL.getCode()).equals(calStatusSet)) {
            return CalPayrollTaskStateEnum.CREATE.getCode();
        }
        if (calStatusSet.contains(CalStateEnum.CALING.getCode()) || calStatusSet.contains(CalStateEnum.CANCELCALING.getCode())) {
            return CalPayrollTaskStateEnum.CALING.getCode();
        }
        Set<String> caledSet = Stream.of(CalStateEnum.ALL_CALED, CalStateEnum.AUDIT, CalStateEnum.WAIT_APPROVALED,
            CalStateEnum.APPROVALING, CalStateEnum.APPROVALED_NOT_PASS, CalStateEnum.APPROVAL, CalStateEnum.APPROVALED)
            .map(CalStateEnum::getCode).collect(Collectors.toSet());
        return caledSet.containsAll(calStatusSet) ? CalPayrollTaskStateEnum.ALL_CALED.getCode()
            : CalPayrollTaskStateEnum.PARTIAL_CALED.getCode();
    }

    /**
     * Sets the task's status, when one is given, and the other fields given, then saves the task.
     */
    public static void updateCalPayRollTaskData(Long calTaskId, String taskStatus, Map<String, Object> extParamMap) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,taskstatus", calTaskId);
        if (taskStatus != null) {
            task.set("taskstatus", taskStatus);
        }
        extParamMap.forEach(task::set);
        taskHelper.updateOne(task);
    }

    /**
     * Whether the task's payroll group version issues salary slips.
     */
    public static boolean isPublishPaySlip(DynamicObject task) {
        return task.getBoolean("payrollgroupv.islssuepayslip");
    }

    /**
     * Sets the task's calculation person count to the number of its calculation persons.
     */
    public static void updateCalpayrollTaskPersonCount(Long calTaskId) {
        int count = new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id",
            new QFilter[] {new QFilter("caltask", "=", calTaskId)}).size();
        updateCalPayRollTaskData(calTaskId, null, Collections.singletonMap("calpersoncount", count));
    }

    /**
     * Deletes the task's accumulator references (hsas_taskaccrel) whose accumulator has no
     * accumulator data of the task any more, as after its calculations were rolled back.
     */
    public static void delTaskAndAccRef(Long calTaskId) {
        QFilter taskFilter = new QFilter("caltask", "=", calTaskId);
        Set<Long> usedAccIdSet = new SWCDataServiceHelper("hsas_accresult")
            .queryOriginalCollection("accumulator.id", taskFilter.toArray()).stream()
            .map(row -> row.getLong("accumulator.id")).collect(Collectors.toSet());
        SWCDataServiceHelper refHelper = new SWCDataServiceHelper("hsas_taskaccrel");
        Object[] unusedRefIds = Arrays.stream(refHelper.query("id,accumulator", taskFilter.toArray()))
            .filter(ref -> !usedAccIdSet.contains(ref.getLong("accumulator.id"))).map(DynamicObject::getPkValue).toArray();
        refHelper.delete(unusedRefIds);
    }
}
