/*
 * Checks the accumulator order before a calculation is rolled back: accumulators add up in the
 * order calculations run, so a calculation is rolled back cleanly only when no later calculation
 * (accumulator data of another task created after it) has added to the same accumulator of the
 * same salary file. Such an accumulator set to block ("ordercheck" "1") fails the person; any
 * other only gives a tip.
 */
package kd.swc.hscs.business.cal.check;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hscs.business.cal.rollback.helper.TaxPushHelper;

public class AccCheckService {

    private static final String ACC_FIELDS = "id,calpersonid,caltask,salaryfile,accumulator.id,accumulator.name,accumulator.ordercheck,createtime";

    private final Long calTaskId;

    private final Long calRecordId;

    public AccCheckService(Long calTaskId, Long calRecordId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
    }

    /**
     * Returns the persons that may be rolled back; a failed person gets a CHECK_FAIL detail row,
     * and the names of warning accumulators go into accCheckTipsMap by calculation person id.
     */
    public DynamicObject[] checkAccForCancelCal(DynamicObject[] calPersonArr, DynamicObjectCollection calDetailList,
        Map<Long, Set<String>> accCheckTipsMap) {
        if (calPersonArr.length == 0) {
            return calPersonArr;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        List<Long> calPersonIdList = new ArrayList<>(calPersonArr.length);
        for (DynamicObject calPerson : calPersonArr) {
            calPersonIdList.add(calPerson.getLong("id"));
        }
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        DynamicObjectCollection ownAccList = helper.queryOriginalCollection(ACC_FIELDS, filter.toArray());
        if (ownAccList.isEmpty()) {
            return calPersonArr;
        }
        Set<Long> fileIdSet = ownAccList.stream().map(acc -> acc.getLong("salaryfile")).collect(Collectors.toSet());
        QFilter laterFilter = new QFilter("salaryfile", "in", fileIdSet);
        laterFilter.and("caltask", "!=", calTaskId);
        DynamicObjectCollection otherAccList = helper.queryOriginalCollection(ACC_FIELDS, laterFilter.toArray());
        Set<Long> failIdSet = new HashSet<>(16);
        for (DynamicObject acc : ownAccList) {
            Date createTime = acc.getDate("createtime");
            boolean outOfOrder = otherAccList.stream().anyMatch(other -> other.getLong("salaryfile") == acc.getLong("salaryfile")
                && other.getLong("accumulator.id") == acc.getLong("accumulator.id") && other.getDate("createtime").after(createTime));
            if (!outOfOrder) {
                continue;
            }
            Long calPersonId = acc.getLong("calpersonid");
            if ("1".equals(acc.getString("accumulator.ordercheck"))) {
                failIdSet.add(calPersonId);
            } else {
                accCheckTipsMap.computeIfAbsent(calPersonId, key -> new HashSet<>(4)).add(acc.getString("accumulator.name"));
            }
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        List<DynamicObject> passList = new ArrayList<>(calPersonArr.length);
        for (DynamicObject calPerson : calPersonArr) {
            if (failIdSet.contains(calPerson.getLong("id"))) {
                accCheckTipsMap.remove(calPerson.getLong("id"));
                calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson,
                    ResManager.loadKDString("之后的计算已累加到该人员的累加器，请先回滚该计算。", "AccCheckService_0", "swc-hscs-business", new Object[0]),
                    calRecordId, FailureTypeEnum.CHECK_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
            } else {
                passList.add(calPerson);
            }
        }
        return passList.toArray(new DynamicObject[0]);
    }
}
