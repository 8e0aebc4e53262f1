/*
 * Result check data of a payroll task (hsas_resultcheck: one row per calculation person and
 * failed check item) and the task's count of persons with such rows (checkpersoncount).
 */
package kd.swc.hscs.business.cal.result;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class ResultCheckService {

    /**
     * Deletes the persons' check rows of the task (only those check items when a list is given)
     * and counts the task's checked persons again.
     */
    public void deleteCheckDataAndReCount(List<Long> calPersonIdList, List<Long> checkItemIdList, Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcheck");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        if (checkItemIdList != null) {
            filter.and("checkitem", "in", checkItemIdList);
        }
        helper.deleteByFilter(filter.toArray());
        long count = helper.queryOriginalCollection("calpersonid", new QFilter("caltask", "=", calTaskId).toArray())
            .stream().map(row -> row.getLong("calpersonid")).distinct().count();
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,checkpersoncount", calTaskId);
        if (task != null) {
            task.set("checkpersoncount", (int)count);
            taskHelper.updateOne(task);
        }
    }
}
