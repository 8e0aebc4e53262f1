/*
 * The salary calculation mutex (hsas_salarycalmutex): one row per person (personindexid) while a
 * task calculates or cancels that person, so that no two tasks work on the same person at once.
 * The rows are removed with CalUtils.deleteSalaryCalMutexData when the work is done.
 */
package kd.swc.hscs.business.cal.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryCalMutexUtils {

    private static final String MUTEX_ENTITY = "hsas_salarycalmutex";

    /**
     * Keys the calculation persons by personhrv.personindexid; a later person of the same person
     * gets an error keyed by its calculation person id and is left out of the map.
     */
    public static Map<Long, DynamicObject> checkRepeatAndBuildMap(DynamicObject[] calPersonArr,
        Map<Long, String> errorMap, String opType) {
        Map<Long, DynamicObject> personIndexMap = new HashMap<>(calPersonArr.length);
        for (DynamicObject calPerson : calPersonArr) {
            Long personIndexId = calPerson.getLong("personhrv.personindexid");
            if (personIndexMap.containsKey(personIndexId)) {
                errorMap.put(calPerson.getLong("id"), ResManager.loadKDString("同一人员在本次请求中重复出现。", "SalaryCalMutexUtils_0", "swc-hscs-business", new Object[0]));
            } else {
                personIndexMap.put(personIndexId, calPerson);
            }
        }
        return personIndexMap;
    }

    /**
     * Looks up the mutex rows of these persons: a row of this task with this operation type moves
     * the person to existDataList (it already holds the mutex); any other row fails the person.
     */
    public static void checkPersonHrIsCaling(Map<Long, DynamicObject> personIndexMap, Map<Long, String> errorMap,
        String opType, Long calTaskId, List<DynamicObject> existDataList) {
        if (personIndexMap.isEmpty()) {
            return;
        }
        DynamicObject[] mutexArr = new SWCDataServiceHelper(MUTEX_ENTITY).query("id,personindexid,caltask,optype",
            new QFilter[] {new QFilter("personindexid", "in", personIndexMap.keySet())});
        for (DynamicObject mutex : mutexArr) {
            DynamicObject calPerson = personIndexMap.remove(mutex.getLong("personindexid"));
            if (calPerson == null) {
                continue;
            }
            if (mutex.getLong("caltask") == calTaskId && opType.equals(mutex.getString("optype"))) {
                existDataList.add(calPerson);
            } else {
                errorMap.put(calPerson.getLong("id"),
                    String.format(Locale.ROOT, ResManager.loadKDString("该人员正在核算任务%s中计算或回滚。", "SalaryCalMutexUtils_1", "swc-hscs-business", new Object[0]), mutex.getLong("caltask")));
            }
        }
    }

    /**
     * Adds a row for each person left in personIndexMap, under a lock so that the check and the
     * insert are one step; a person that another task took meanwhile is failed and removed.
     */
    public static void addSalaryCalMutexData(Map<Long, DynamicObject> personIndexMap, Map<Long, String> errorMap,
        String opType, Long calTaskId, List<DynamicObject> existDataList) {
        try (DLock lock = DLock.create("_salaryCalMutex_")) {
            if (!lock.tryLock(60 * 1000L)) {
                personIndexMap.values().forEach(obj -> errorMap.put(obj.getLong("id"), ResManager.loadKDString("人员互斥锁繁忙，请稍后重试。", "SalaryCalMutexUtils_2", "swc-hscs-business", new Object[0])));
                personIndexMap.clear();
                return;
            }
            checkPersonHrIsCaling(personIndexMap, errorMap, opType, calTaskId, existDataList);
            SWCDataServiceHelper helper = new SWCDataServiceHelper(MUTEX_ENTITY);
            List<DynamicObject> mutexList = new ArrayList<>(personIndexMap.size());
            for (Long personIndexId : personIndexMap.keySet()) {
                DynamicObject mutex = helper.generateEmptyDynamicObject();
                mutex.set("personindexid", personIndexId);
                mutex.set("caltask", calTaskId);
                mutex.set("optype", opType);
                mutex.set("createtime", new Date());
                mutexList.add(mutex);
            }
            helper.save(mutexList.toArray(new DynamicObject[0]));
        }
    }
}
