/*
 * Detail rows and progress of a rollback: createCalDetail builds an unsaved hsas_caldetail row for
 * one calculation person; updateProgress adds one batch's counts to the calculation record and
 * says whether the record has now counted every person.
 */
package kd.swc.hscs.business.cal.rollback.helper;

import java.util.Date;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class TaxPushHelper {

    /**
     * One detail row of the person in the record; the message is cut to 900 characters.
     */
    public static DynamicObject createCalDetail(MainEntityType type, DynamicObject calPerson, String msg,
        Long calRecordId, String failType, String calStatus) {
        DynamicObject calDetail = (DynamicObject)type.createInstance();
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        calDetail.set("calpersonid", calPerson.getLong("id"));
        calDetail.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calDetail.set("caltask", calPerson.getLong("caltask.id"));
        calDetail.set("record", calRecordId);
        calDetail.set("calstatus", calStatus);
        calDetail.set("failtype", failType);
        calDetail.set("failmsg", msg != null && msg.length() > 900 ? msg.substring(0, 900) : msg);
        calDetail.set("creator", userId);
        calDetail.set("createtime", now);
        calDetail.set("modifier", userId);
        calDetail.set("modifytime", now);
        return calDetail;
    }

    /**
     * Adds the batch's counts to the record, under the record's lock (for rollback and calculation
     * batches alike). The record is finished (calstatus "1") when its success and fail counts
     * reach its total; a stop request that a later stop request has replaced (another
     * "stopLastOperateKey" in the record's cache) adds its counts but leaves finishing the record
     * to the later one.
     */
    public static boolean updateProgress(Long calTaskId, Long calRecordId, int successCount, int failCount,
        String cancelType, String stopOperateKey) {
        try (DLock lock = DLock.create("SWC_CALRECORD_" + calRecordId)) {
            lock.lock();
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
            DynamicObject record = helper.queryOne("id,caltask,totalcount,sucesscount,failcount,calstatus,endtime,modifytime", calRecordId);
            record.set("sucesscount", record.getInt("sucesscount") + successCount);
            record.set("failcount", record.getInt("failcount") + failCount);
            record.set("modifytime", new Date());
            boolean isFinish = record.getInt("sucesscount") + record.getInt("failcount") >= record.getInt("totalcount");
            if (isFinish && "stopcal".equals(cancelType)) {
                String lastKey = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId))
                    .get("stopLastOperateKey", String.class);
                isFinish = stopOperateKey == null || stopOperateKey.equals(lastKey);
            }
            if (isFinish) {
                record.set("calstatus", "1");
                record.set("endtime", new Date());
            }
            helper.updateOne(record);
            return isFinish;
        }
    }
}
