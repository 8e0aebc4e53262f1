/*
 * Refreshes the calculation persons of one payroll calculation task. It first removes the
 * uncalculated persons whose salary files are listed for deletion. It then adds and updates
 * persons in batches of 500 file ids on a shared thread pool. execute does the deletions inside a
 * new transaction, records progress in the server cache under the task's progress key, and submits
 * one pool task per batch. Each batch reports through setProgressToCache, which updates the shared
 * progress object and releases the task's refresh lock once the remaining count reaches zero.
 * cleanPersonCoverData removes result-cover and proration-cover rows for deleted persons.
 */
package kd.swc.hscs.business.schedule;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import org.apache.commons.collections.CollectionUtils;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.RetroCalHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hscs.business.addperson.helper.AddCalPersonHelper;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.addperson.service.ProrationGenerateService;

public class RefreshCalPersonTask {
    private static final Log log = LogFactory.getLog(RefreshCalPersonTask.class);

    public static final int DEFAULT_SIZE = 500; //每个任务处理档案数量
    private static final int THREAD_COUNT = 5; //并发线程数


    /**
     * Keys of the params map read by execute. The add and update lists hold salary file ids, the
     * delete list is matched against salaryfilev.id, and the two boid lists are matched against
     * salary file boid values.
     */
    private static final String ADD_LIST = "addFileHisId";
    private static final String UPDATE_LIST = "updateFileHisId";
    private static final String DEL_LIST = "delCalPersonId";
    private static final String UPDATE_LIST_BOID = "updateFileBoId";
    private static final String EXCEPTION_FILE_BOIDS = "exceptionFileBoIds";

    /**
     * Fields of hsas_calpayrolltask loaded once in execute; the resulting object is shared by
     * every batch task and by isPublishPaySlip.
     */
    public static final String SELECT_PROP =
            "id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,period.id,"
                    + "period.name,period.startdate,period.enddate,paydate,exratedate,calfrequency.id,calcount,"
                    + "payrollgroup.id,payrollgroupv.id,payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id,"
                    + "payrollscenev.id,tasktype,payrollgroupv.currency.id,payrollgroupv.exratetable.id";
    /**
     * 执行
     *
     * @param params 参数
     * @throws KDException KDException
     */
    public void execute(Map<String, Object> params) throws KDException {
        // The entries are cast without checks. The add, update and delete lists are dereferenced
        // directly (partition, size), so each must be present and non-null.
        Long calTaskId = (Long) params.get("calTaskId");
        List<Long> addFileIdList = (List<Long>) params.get(ADD_LIST);
        List<Long> delFileIdList = (List<Long>) params.get(DEL_LIST);
        List<Long> updateFileIdList = (List<Long>) params.get(UPDATE_LIST);
        List<Long> updateFileBoIdList = (List<Long>) params.get(UPDATE_LIST_BOID);
        List<Long> exceptionFileBoIds = (List<Long>) params.get(EXCEPTION_FILE_BOIDS);

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne(SELECT_PROP, calTaskId);
        // Captured on the calling thread because each pool task installs a copy of it with
        // copyAndSet before calling any service.
        RequestContext ctx = RequestContext.get();
        addFileIdList.size();
        // 服务端缓存实体
        CalPersonAddProgressInfo progress =
                SWCAppCache.get("cachekey_hsas_calperson_refresh").get(
                        CalPersonHelper.getAddPersonProgresKey(calTaskId), CalPersonAddProgressInfo.class);

        // 任务的进度信息
        progress.setPageSize(DEFAULT_SIZE);
        // The progress entry must already be in the cache; it is used without a null check, so a
        // missing entry throws before the transaction opens.
        progress.setStartDate(new Date());
        progress.setFileIds(addFileIdList);
        // Written back so readers of the cache see the start date and file list before any
        // deletion runs.
        SWCAppCache.get("cachekey_hsas_calperson_refresh")
                .put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);
        // 档案信息分页
        List<List<Long>> subList = Lists.partition(addFileIdList, DEFAULT_SIZE);
        // Example: 1,234 add ids give chunks of 500, 500 and 234, each handled by its own pool
        // task. An empty list gives no chunks.
        List<List<Long>> updateSubList = Lists.partition(updateFileIdList, DEFAULT_SIZE);
        // Keyed by salary file boid, not file id. It is filled inside the transaction before any
        // update task is submitted, and the tasks only read it.
        Map<Long, Long> fileBoIdToCalPersonIdMap = new HashMap<>(16);

        // The deletions are committed before the batch tasks are submitted to the pool threads.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 取消标记
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            // Every query and the delete below share this status filter, so persons that are no
            // longer uncalculated are never deleted or mapped for update.
            QFilter calStatusFilter = new QFilter("calstatus", "=", CalStateEnum.UNCAL.getCode());
            QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
            QFilter idFilter = new QFilter("salaryfilev.id", "in", delFileIdList);
            QFilter salaryFileBoFilter = new QFilter("salaryfilev.boid", "in", updateFileBoIdList);
            // Collected before the helper call. The same three filters are queried again
            // afterwards to build deleteCalPersonIdSet.
            DynamicObject[] calPersonIdColl = calPersonHelper.query("id", new QFilter[]{calStatusFilter, idFilter, calTaskFilter});
            Set<Long> delCalPersonIdSet = new HashSet<>(calPersonIdColl.length);
            for (DynamicObject calPersonIdObj : calPersonIdColl) {
                delCalPersonIdSet.add(calPersonIdObj.getLong("id"));
            }
            AddCalPersonHelper addCalPersonHelper = new AddCalPersonHelper();
            addCalPersonHelper.delCalPersonAndDelCalPersonMark(calTaskId, delCalPersonIdSet);
            //批量处理主表时，只删除具有“未核算”状态的核算档案
            Set<Long> deleteCalPersonIdSet = new HashSet<>(16);
            DynamicObjectCollection deleteCalPersons = calPersonHelper.queryOriginalCollection("id", new QFilter[]{calStatusFilter, idFilter, calTaskFilter});
            if (!CollectionUtils.isEmpty(deleteCalPersons)) {
                deleteCalPersonIdSet.addAll(deleteCalPersons.stream().map(deleteCalPerson -> deleteCalPerson.getLong("id")).collect(Collectors.toSet()));
            }
            //添加更新逻辑判断
            DynamicObjectCollection updateCalPersons = calPersonHelper.queryOriginalCollection("id,salaryfilev.boid", new QFilter[]{calStatusFilter, salaryFileBoFilter, calTaskFilter});
            if (!CollectionUtils.isEmpty(updateCalPersons)) {
                // toMap has no merge function. Two uncalculated persons in this task with the same
                // salary file boid throw IllegalStateException, which the catch below turns into a
                // rollback.
                fileBoIdToCalPersonIdMap.putAll(updateCalPersons.stream().collect(Collectors.toMap(updateCalPerson -> updateCalPerson.getLong("salaryfilev.boid"), updateCalPerson -> updateCalPerson.getLong("id"))));
            }
            // 删除补发核算人员信息
            RetroCalHelper.deleteRetroCalPerson(calTaskId, deleteCalPersonIdSet);
            // 删除未核算的核算人员
            int delSuccess = calPersonHelper.deleteByFilter(new QFilter[]{calStatusFilter, idFilter, calTaskFilter});

            // 清除核算按比例分摊数据
            ProrationGenerateService.deleteProration(deleteCalPersonIdSet);
            cleanPersonCoverData(deleteCalPersonIdSet);
            progress.setSuccess(progress.getSuccess() + delSuccess);
            // With nothing to add or update, no batch will ever bring remain to zero in
            // setProgressToCache. So the task is finished here: person count refreshed, status set
            // to 2, count key removed and lock released.
            if (subList.size() == 0 && updateSubList.isEmpty()) {
                progress.setEndDate(new Date());
                // 刷新好后，更新任务信息
                PayrollTaskHelper.updateCalpayrollTaskPersonCount(calTaskId);
                progress.setStatus(2);
                SWCAppCache.get("cachekey_hsas_calperson_refresh")
                        .remove(String.format(Locale.ROOT, "cache_addperson_count_key_%s", calTaskId));
                CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_REFRESH.getOperationKey());
            }
            // 取消部分中，全部删除也要修正进度
            progress.setFinish(progress.getFinish() + delFileIdList.size());

            SWCAppCache.get("cachekey_hsas_calperson_refresh")
                    .put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);

            // Read once, inside the transaction, and shared by all batches.
            Map<Long, String> onHoldBillMap = AddCalPersonHelper.getOnHoldBillMap(calTaskId);
            boolean isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(task);
            txHandle.commit();
            // 开启批量新增和修改核算人员子任务
            for (List<Long> fileIds : subList) {
                // The lambda runs after this loop moves on, so an exception inside a batch does
                // not reach the catch below; the batch's files are counted as failed instead.
                SWCThreadPoolFactory.getCalpersonSaveThreadPool().execute(() -> {
                    RequestContext.copyAndSet(ctx);
                    Map<String, SWCOperationResult> result;
                    try {
                        CalAddPersonService service = new CalAddPersonService(task, fileIds, onHoldBillMap, isPublishSalSlip);
                        service.setExceptionFilevs(new HashSet<>(exceptionFileBoIds));
                        result = service.batchAddCalPerson();
                    } catch (Exception e) {
                        result = failResult(fileIds, e);
                    }
                    setProgressToCache(calTaskId, result, calTaskId);
                });
            }
            for (List<Long> fileIds : updateSubList) {
                SWCThreadPoolFactory.getCalpersonSaveThreadPool().execute(() -> {
                    RequestContext.copyAndSet(ctx);
                    Map<String, SWCOperationResult> result;
                    try {
                        //查找fileIds包含的核算档案信息
                        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
                        DynamicObjectCollection files = fileHelper.queryOriginalCollection("id,boid", new QFilter("id", "in", fileIds).toArray());
                        // The merge keeps the first boid if an id repeats. Ids missing from the query
                        // result fall back to boid 0 below.
                        Map<Long, Long> fileRelMap = files.stream().collect(Collectors.toMap(file -> file.getLong("id"), file -> file.getLong("boid"), (first, second) -> first, HashMap::new));
                        Set<Long> updateCalPersonIds = new HashSet<>(fileIds.size());
                        for (Long fileId : fileIds) {
                            // Example: file id 11 with boid 7 is looked up as
                            // fileBoIdToCalPersonIdMap.get(7). When no uncalculated person has boid 7,
                            // that file adds no person id.
                            Long boId = fileRelMap.getOrDefault(fileId, 0L);
                            Long calPersonId = fileBoIdToCalPersonIdMap.get(boId);
                            if (calPersonId != null) {
                                updateCalPersonIds.add(calPersonId);
                            }
                        }
                        CalAddPersonService service = new CalAddPersonService(task, fileIds, onHoldBillMap, isPublishSalSlip);
                        service.setExceptionFilevs(new HashSet<>(exceptionFileBoIds));
                        // Update results are reported through the same method as adds, which reads
                        // them under the key addperson.
                        result = service.batchUpdateCalPerson(updateCalPersonIds);
                    } catch (Exception e) {
                        result = failResult(fileIds, e);
                    }
                    setProgressToCache(calTaskId, result, calTaskId);
                });
            }
            // Reached only when no batch was submitted, the same case as above. Otherwise
            // setProgressToCache releases the lock when remain reaches zero.
            if (subList.size() <= 0 && updateSubList.size() <= 0) {
                CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_REFRESH.getOperationKey());
            }
        } catch (Exception e) {
            log.error("do refresh error :", e);
            // Errors are rolled back; the refresh then ends with nothing done, frees its lock and
            // rethrows, so the caller sees the failure.
            txHandle.markRollback();
            txHandle.close();
            progress.setSuccess(0);
            progress.setFail(progress.getTotal());
            progress.setStatus(2);
            SWCAppCache.get("cachekey_hsas_calperson_refresh")
                    .put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);
            CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_REFRESH.getOperationKey());
            throw new KDException(e, new ErrorCode("", e.getMessage()));
        } finally {
            // Closed on every path, including the rethrow from the catch.
            txHandle.close();
        }
    }

    /**
     * The result of a batch that threw: every file of the batch failed with the exception's text.
     */
    private static Map<String, SWCOperationResult> failResult(List<Long> fileIds, Exception e) {
        log.error("do refresh batch error :", e);
        Map<Long, String> failMap = fileIds.stream().collect(Collectors.toMap(id -> id, id -> e.toString(), (first, second) -> first));
        Map<String, SWCOperationResult> result = new HashMap<>(2);
        result.put("addperson", new SWCOperationResult(fileIds.size(), 0, failMap));
        return result;
    }


    /**
     * 修改进度
     *
     * @param taskId 任务ID
     * @param result 返回结果
     * @param calTaskId 释放锁使用的任务ID
     */
    public static synchronized void setProgressToCache(long taskId, Map<String, SWCOperationResult> result, Long calTaskId) {
        // The method is static synchronized on the class, so batch tasks in this JVM apply their
        // read-modify-write of the cached progress one at a time.
        CalPersonAddProgressInfo progress =
                SWCAppCache.get("cachekey_hsas_calperson_refresh").get(
                        CalPersonHelper.getAddPersonProgresKey(taskId), CalPersonAddProgressInfo.class);
        // If the entry is gone, the batch result is dropped and the lock is not released here.
        if (null != progress) {
            SWCOperationResult addpersonResult = result.get("addperson");
            // 增加进度，设置成功和失败数量
            int finishCount = progress.getFinish() + addpersonResult.getTotal();
            int successCount = progress.getSuccess() + addpersonResult.getSuccess();
            // Computed before the putAll below. The previous map size plus this batch's map size
            // counts an id that is already in the map twice.
            int failCount = progress.getFailMap().size() + addpersonResult.getFailMap().size();
            int remain = progress.getTotal() - finishCount;
            // 增加失败列表
            progress.getFailMap().putAll(addpersonResult.getFailMap());
            // Failed ids accumulate across batches and are deduplicated with distinct before being
            // stored back.
            List<Long> addFailIds = progress.getFailIds().getOrDefault("addFailIds", new ArrayList<>(10));
            addFailIds.addAll(addpersonResult.getFailMap().keySet());
            // 增加失败的档案ID
            progress.getFailIds().put("addFailIds", addFailIds.stream().distinct().collect(Collectors.toList()));
            // 设置完成数量
            progress.setFinish(finishCount);
            // 设置成功数量
            progress.setSuccess(successCount);
            // 设置失败数量
            progress.setFail(failCount);
            // 设置未处理的数量
            progress.setRemain(remain);
            // 任务状态
            progress.setStatus(1);
            // Only the exact value zero finishes the task, so the batch whose total brings finish
            // up to total does the finishing work.
            if (remain == 0) {
                // 完成后，更新任务核算人数，以及把进度改为结束
                PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
                progress.setStatus(2);
                SWCAppCache.get("cachekey_hsas_calperson_refresh")
                        .remove(String.format(Locale.ROOT, "cache_addperson_count_key_%s", taskId));
                // The lock uses calTaskId while the cache keys use taskId; execute passes the same
                // value for both.
                CalPersonHelper.releaseLock(calTaskId, CalPersonOperationEnum.OP_REFRESH.getOperationKey());
            }
            // 更新到服务器缓存
            SWCAppCache.get("cachekey_hsas_calperson_refresh")
                    .put(CalPersonHelper.getAddPersonProgresKey(taskId), progress);
        }
    }

    /**
     * 清除核算结果覆写和按比例分摊中的数据
     *
     * @param personIdSet 核算人员
     */
    private void cleanPersonCoverData(Set<Long> personIdSet) {
        // An empty set returns early, so no in-filter is built over an empty collection.
        if (CollectionUtils.isEmpty(personIdSet)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // One filter on the calperson field serves both cover-data entities.
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        helper.deleteByFilter(new QFilter[]{filter});
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        helper.deleteByFilter(new QFilter[]{filter});
    }
}
