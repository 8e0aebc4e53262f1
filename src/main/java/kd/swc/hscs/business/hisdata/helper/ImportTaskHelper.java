/*
 * Shared steps for writing imported history data in and for reversing it. deleteCalPerson screens
 * the referenced calculation persons by their status fields and splits them into deletable ids and
 * per-id failure reasons. It then deletes the deletable ones from hsas_calperson and their rows in
 * hsas_caltable. updateWriteInProgress runs after each batch. Under a distributed lock keyed by
 * verification record, it adds the batch counts to an app cache, adjusts the payroll task's person
 * count, closes the import task and verification record once every row is counted, saves details
 * and reports background progress. checkIsCancel reads the cancel flag from that same cache key.
 */
package kd.swc.hscs.business.hisdata.helper;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import org.apache.commons.collections.CollectionUtils;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 写入反写公共方法Helper
 */
public class ImportTaskHelper {

    private static final Log logger = LogFactory.getLog(ImportTaskHelper.class);
    /**
     * Calculation state codes treated as fully calculated; a person in one of these may still be
     * deleted on write-in when iscalresult is false.
     */
    private static Set<String> CALED_STATUS_SET;
    /**
     * Calculation states beyond the calculation step (audit and approval stages); on write-in a
     * person in any of these is never deleted.
     */
    private static Set<String> OVER_STEP_STATUS_SET;

    static{
        // Both sets are filled once at class load and only read afterwards; the sizes passed are
        // initial capacities only.
        CALED_STATUS_SET = new HashSet<>(2);
        OVER_STEP_STATUS_SET = new HashSet<>(6);
        CALED_STATUS_SET.add(CalStateEnum.ALL_CALED.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.AUDIT.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.WAIT_APPROVALED.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.APPROVALING.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.APPROVALED_NOT_PASS.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.APPROVAL.getCode());
        OVER_STEP_STATUS_SET.add(CalStateEnum.APPROVALED.getCode());
    }

    /**
     * 删除
     *
     * @param calPersonIdSet 引用薪资核算人员id
     * @param isUnWrite 是否反写
     * @param successCalPersonIdSet 删除核算人员成功
     * @param failCalPersonMsgMap  未删除核算人员
     */
    public static void deleteCalPerson(Set<Long> calPersonIdSet, boolean isUnWrite, Set<Long> successCalPersonIdSet, Map<Long, ImportTaskFailMsgEnum> failCalPersonMsgMap) {
        // One helper serves both entities: it queries and deletes hsas_calperson first, then is
        // re-pointed to hsas_caltable at the end.
        SWCDataServiceHelper calPersonDataHelper = new SWCDataServiceHelper("hsas_calperson");
        // In reverse mode the filter also requires iscalresult 0 and addfiletype 2, so ids outside
        // that set get neither a success entry nor a failure reason.
        QFilter idRealCalFilter = new QFilter("id", "in", calPersonIdSet);
        if (isUnWrite) {
            idRealCalFilter.and(new QFilter("iscalresult", "=", "0"));
            idRealCalFilter.and(new QFilter("addfiletype", "=", "2"));
        }
        DynamicObject[] calPersons = calPersonDataHelper.query("id,salarystatus,paystatus,allotstatus,calstatus,iscalresult",
                new QFilter[]{idRealCalFilter});
        // Nothing matched, so both output collections stay as the caller passed them.
        if (calPersons == null || calPersons.length == 0) {
            return;
        }
        if (isUnWrite) {
            //对引用薪资核算人员进行过滤,判断"是否完成薪资审核"、"是否生成发放明细"、"是否拆分归属组织"
            for (DynamicObject calPerson : calPersons) {
                Long calPersonId = calPerson.getLong("id");
                String salaryStatus = calPerson.getString("salarystatus");
                String payStatus = calPerson.getString("paystatus");
                String allotStatus = calPerson.getString("allotstatus");
                // The checks run in order and the first that fires decides the reason. A person
                // blocked on salarystatus is reported only for that, even if paystatus or
                // allotstatus would also block. Empty values pass. Example: salarystatus 2,
                // paystatus 0, allotstatus A goes to success; salarystatus 2 with paystatus 3
                // fails with HAS_CREATE_RELEASE_DETAIL.
                if (SWCStringUtils.isNotEmpty(salaryStatus) && !SWCStringUtils.equals(salaryStatus, "2")
                        && !SWCStringUtils.equals(salaryStatus, "6")
                        && !"7".equals(salaryStatus)
                        && !"1".equals(salaryStatus)) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.HAS_DEPLOY_RELEASE_SALARY_SLIP);
                } else if (SWCStringUtils.isNotEmpty(payStatus) && !SWCStringUtils.equals(payStatus, PayStateEnum.UNCREATE.getCode())) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.HAS_CREATE_RELEASE_DETAIL);
                } else if (SWCStringUtils.isNotEmpty(allotStatus) && !SWCStringUtils.equals(allotStatus, "A")) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.HAS_CREATE_ALLOT_DETAIL);
                } else {
                    successCalPersonIdSet.add(calPersonId);
                }
            }
        } else {
            //写入时对引用薪核人员进行过滤, 只删除未核算及未跨步的
            for (DynamicObject calPerson : calPersons) {
                String calStatus = calPerson.getString("calstatus");
                Long calPersonId = calPerson.getLong("id");
                Boolean isCalResult = calPerson.getBoolean("iscalresult");
                //如果是未核算,则直接删除
                if (SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(), calStatus)) {
                    successCalPersonIdSet.add(calPersonId);
                    //如果是核算完成类的状态
                } else if (CALED_STATUS_SET.contains(calStatus)) {
                    // A fully calculated person that is itself a calculation result must be
                    // uncalculated first; otherwise it can be removed.
                    if (isCalResult) {
                        failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.CALPERSON_NEED_UNCAL);
                    } else {
                        successCalPersonIdSet.add(calPersonId);
                    }
                    //如果是跨步类的状态
                } else if (OVER_STEP_STATUS_SET.contains(calStatus)) {
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.CALPERSON_HAS_OVER_STEP);
                } else {
                    // Any status in neither set gets CALPERSON_IS_CALLING.
                    failCalPersonMsgMap.put(calPersonId, ImportTaskFailMsgEnum.CALPERSON_IS_CALLING);
                }
            }
        }
        // Deletion uses the whole successCalPersonIdSet, so ids the caller already put into it are
        // deleted too.
        if(CollectionUtils.isEmpty(successCalPersonIdSet)){
            return;
        }
        // Persons are deleted first. The helper is then re-pointed to hsas_caltable to remove the
        // rows that reference them through calpersonid.
        calPersonDataHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", successCalPersonIdSet)});
        calPersonDataHelper.setEntityName("hsas_caltable");
        calPersonDataHelper.deleteByFilter(new QFilter[]{new QFilter("calpersonid", "in", successCalPersonIdSet)});
    }

    /**
     * 导入后更新进度条等
     * @param successCount  成功数量
     * @param failCount 失败数量
     * @param importTaskId 导入任务ID
     * @param calTaskId 核算任务ID
     * @param isUnWriteIn 反写状态
     * @param changeCount 核算任务人数变化数量
     * @param verifyRecordId 校验记录ID
     * @param verifyDetailList 校验明细记录
     */
    public static void updateWriteInProgress(int successCount, int failCount, Long importTaskId, Long calTaskId,
                                             boolean isUnWriteIn, int changeCount, Long verifyRecordId, List<DynamicObject> verifyDetailList) {
        logger.info("start updateProgress...");
        String cacheKey;
        // Write-in and reversal use separate keys per verification record, so their counters never
        // mix. The key is also the lock name and the key checkIsCancel is given.
        if(isUnWriteIn){
            cacheKey = MessageFormat.format("dataUnWriteIn_progress_{0}", String.valueOf(verifyRecordId));
        }else{
            cacheKey = MessageFormat.format("dataWriteIn_progress_{0}", String.valueOf(verifyRecordId));
        }
        try(DLock lock = DLock.create(cacheKey)){
            // Waits up to 300000 ms for the lock; if it is not obtained, nothing below runs,
            // including the counter update.
            if(lock.tryLock(300000L)){
                Date date = new Date();
                ISWCAppCache appCache = SWCAppCache.get(cacheKey);
                // The counters live in the app cache and are read, increased and written back
                // under the lock, so concurrent batches add up instead of overwriting each other.
                // totalCount is only read here; a missing value counts as 0.
                Integer existSuccCount = appCache.get("successCount", Integer.class);
                Integer existFailCount = appCache.get("failCount", Integer.class);
                Integer totalCount = appCache.get("totalCount", Integer.class);
                if(existSuccCount == null){
                    existSuccCount = 0;
                }
                existSuccCount += successCount;
                appCache.put("successCount", existSuccCount);
                if(existFailCount == null){
                    existFailCount = 0;
                }
                if(totalCount == null){
                    totalCount = 0;
                }
                existFailCount += failCount;
                appCache.put("failCount", existFailCount);
                //更新核算任务状态
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
                // The payroll task is touched only when the batch changed its person count.
                // changeCount is subtracted on reversal and added on write-in. Example:
                // calpersoncount 10, reversal with changeCount 3, gives 7.
                if(changeCount > 0){
                    DynamicObject calTask = serviceHelper.queryOne("id,calpersoncount,taskstatus,tasktype", calTaskId);
                    if(calTask != null){
                        int calPersonCount = calTask.getInt("calpersoncount");
                        if(isUnWriteIn){
                            calPersonCount -= changeCount;
                        }else{
                            calPersonCount += changeCount;
                        }
                        calTask.set("calpersoncount", calPersonCount);
                        String taskType = calTask.getString("tasktype");
                        // For tasktype other than 2 the state is recomputed: a positive count
                        // takes it from getPayRollTaskState, zero resets it to CREATE, and a
                        // negative count leaves it null. The new count goes through extParamMap.
                        // For type 2 only the count is saved.
                        if(!SWCStringUtils.equals("2", taskType)){
                            String taskStatus = null;
                            Map<String, Object> extParamMap = new HashMap<>(1);
                            extParamMap.put("calpersoncount", calPersonCount);
                            if(calPersonCount > 0){
                                taskStatus = PayrollTaskHelper.getPayRollTaskState(calTaskId);
                            }else if(calPersonCount == 0){
                                taskStatus = CalPayrollTaskStateEnum.CREATE.getCode();
                            }
                            PayrollTaskHelper.updateCalPayRollTaskData(calTaskId, taskStatus, extParamMap);
                        }else{
                            serviceHelper.updateOne(calTask);
                        }
                    }
                }
                //更新导入任务状态
                if(totalCount <= existFailCount + existSuccCount) {
                    serviceHelper.setEntityName("hsas_importtask");
                    DynamicObject importTask = serviceHelper.queryOne("id,taskstatus,modifytime,modifier", importTaskId);
                    if (importTask != null) {
                        String taskStatus;
                        if (isUnWriteIn) {
                            taskStatus = existSuccCount == 0 ? appCache.get("preTaskStatus", String.class) : "1";
                        } else {
                            taskStatus = existFailCount == 0 ? "2" : "1";
                        }
                        importTask.set("taskstatus", taskStatus);
                        importTask.set("modifytime", date);
                        importTask.set("modifier", RequestContext.get().getCurrUserId());
                        serviceHelper.updateOne(importTask);
                    }
                    // Clears the cancel flag once all rows are counted, so a later run on this key
                    // does not start cancelled.
                    appCache.put("isCancel", null);
                }
                //更新校验记录
                serviceHelper.setEntityName("hsas_verifyrecord");
                // The verification record gets the running counts and end time on every batch, but
                // its status only becomes 2 on the last one.
                DynamicObject verify =
                        serviceHelper.queryOne("id,status,sucesscount,failcount,totalcount,endtime,modifytime,modifier", verifyRecordId);
                if (verify != null) {
                    if (totalCount <= existSuccCount + existFailCount) {
                        verify.set("status", "2");
                    }
                    verify.set("sucesscount", existSuccCount);
                    verify.set("failcount", existFailCount);
                    verify.set("endtime", date);
                    verify.set("modifytime", date);
                    verify.set("modifier", RequestContext.get().getCurrUserId());
                    serviceHelper.updateOne(verify);
                }
                //保存校验记录明细
                if (CollectionUtils.isNotEmpty(verifyDetailList)) {
                    serviceHelper.setEntityName("hsas_verifydetail");
                    serviceHelper.save(verifyDetailList.toArray(new DynamicObject[verifyDetailList.size()]));
                }
                //后台任务执行进度
                ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT,
                        "bggroud_taskid_%s", verifyRecordId));
                // Progress is reported only when a background task id was cached for this
                // verification record.
                String bgTaskId = bgAppCache.get("bgTaskId", String.class);
                if (SWCStringUtils.isNotEmpty(bgTaskId) && verify != null) {
                    // Progress uses the record's stored totalcount, not the cached total. Integer
                    // division rounds down, and 100 is lowered to 99 unless the counts match
                    // exactly. Example: 199 of 200 gives 99; 200 of 200 gives 100.
                    int totalSize = verify.getInt("totalcount");
                    int sumCount = existSuccCount + existFailCount;
                    int progress = 0;
                    if(totalSize == sumCount){
                        progress = 100;
                    }else {
                        progress = sumCount * 100 / totalSize;
                        if(progress == 100){
                            progress = 99;
                        }
                    }
                    HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress,"",null);
                }
                logger.info(MessageFormat.format("updateProgress success:{0},fail:{1}", successCount, failCount));
            }
        }catch (Exception e){
            // Any exception is logged and rethrown, so the calling task learns the update failed.
            logger.error("updateProgress error  :", e);
            throw new KDException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 根据缓存key标记判断是否取消本次任务
     * @param cacheKey 缓存key
     * @return 是否取消
     */
    public static boolean checkIsCancel(String cacheKey) {
        ISWCAppCache appCache = SWCAppCache.get(cacheKey);
        Boolean isCancel = appCache.get("isCancel", Boolean.class);
        // A missing flag counts as not cancelled.
        if(isCancel == null){
            return false;
        }
        return isCancel;
    }
}
