/*
 * Calculation person (hsas_calperson) support for adding and refreshing the persons of a payroll
 * task: the progress cache keys, the salary file versions that may join the task, and the release
 * of the task's operation lock.
 */
package kd.swc.hsbp.business.calperson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;

public class CalPersonHelper {

    public static String getAddPersonProgresKey(Long calTaskId) {
        return "cache_addperson_progress_key_" + calTaskId;
    }

    public static String getRefreshPersonProgresKey(Long calTaskId) {
        return "cache_refreshperson_progress_key_" + calTaskId;
    }

    /**
     * Salary file version ids of the task's payroll group valid in the task period, the latest
     * version per file.
     */
    public static List<Long> getCouldAddPersonListForRefresh(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,startdate,enddate,payrollgroup.id", calTaskId);
        return getFileVersionIds(task, new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id")));
    }

    /**
     * For the files of persons added as exceptions (addfiletype 1), whatever payroll group they
     * now have: their version ids valid in the task period, the latest version per file.
     */
    public static List<Long> getExceptionForRefresh(Long calTaskId, List<Long> fileBoIds) {
        if (fileBoIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,startdate,enddate", calTaskId);
        return getFileVersionIds(task, new QFilter("boid", "in", fileBoIds));
    }

    private static List<Long> getFileVersionIds(DynamicObject task, QFilter filter) {
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        filter.and(new QFilter("bsed", "<=", task.getDate("enddate")));
        QFilter endFilter = new QFilter("bsled", ">=", task.getDate("startdate"));
        endFilter.or(QFilter.isNull("bsled"));
        filter.and(endFilter);
        DynamicObjectCollection files = new SWCDataServiceHelper("hsas_salaryfile").queryOriginalCollection("id,boid",
            new QFilter[] {filter}, "bsed");
        Map<Long, Long> latestVersion = new HashMap<>(16);
        for (DynamicObject file : files) {
            latestVersion.put(file.getLong("boid"), file.getLong("id"));
        }
        return new ArrayList<>(latestVersion.values());
    }

    /**
     * Frees the task's lock held for the operation, so the operation can start again.
     */
    public static void releaseLock(Long calTaskId, String operationKey) {
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), operationKey);
    }
}
