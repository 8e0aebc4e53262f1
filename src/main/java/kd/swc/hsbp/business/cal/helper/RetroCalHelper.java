/*
 * Retro (back pay) calculation support: the retro tasks linked to a payroll task through
 * hsas_retrotaskref (curtask, retrotask) hold calculation persons for the same salary files.
 */
package kd.swc.hsbp.business.cal.helper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class RetroCalHelper {

    /**
     * Deletes, from the retro tasks linked to the task, the calculation persons of the salary
     * files of the given persons of the task. Runs before those persons are deleted.
     */
    public static void deleteRetroCalPerson(Long calTaskId, Set<Long> calPersonIds) {
        if (calPersonIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection retroTasks = new SWCDataServiceHelper("hsas_retrotaskref").queryOriginalCollection("retrotask.id",
            new QFilter[] {new QFilter("curtask.id", "=", calTaskId)});
        if (retroTasks.isEmpty()) {
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        List<Long> fileIds = calPersonHelper.queryOriginalCollection("salaryfile.id", new QFilter[] {new QFilter("id", "in", calPersonIds)})
            .stream().map(person -> person.getLong("salaryfile.id")).collect(Collectors.toList());
        QFilter filter = new QFilter("caltask.id", "in",
            retroTasks.stream().map(ref -> ref.getLong("retrotask.id")).collect(Collectors.toList()));
        filter.and(new QFilter("salaryfile.id", "in", fileIds));
        calPersonHelper.deleteByFilter(new QFilter[] {filter});
    }
}
