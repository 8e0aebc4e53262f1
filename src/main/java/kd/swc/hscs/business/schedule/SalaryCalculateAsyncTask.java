/*
 * Runs one salary calculation request from state held in an app cache keyed by the record id, or
 * by record id plus trace id for retro calculations. execute reads the batch id list from that
 * cache, runs batch analysis, saves one "calculating" detail row per person, and then dispatches
 * every batch. A batch is calculated in this thread when the call is synchronous, and otherwise
 * sent as a batch message or as a serverless job. getCalParamsMap removes each batch's cache entry
 * as it reads it, so a batch is dispatched only once per run. If analysis fails, handleCalFail
 * marks the record, the persons and the new detail rows as failed in a separate transaction. Both
 * the success path and the analysis-failure path record an EXPAND operation stamped with the start
 * time.
 */
package kd.swc.hscs.business.schedule;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.serverless.api.JobRequest;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.service.CalService;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.ServerlessJobThreadTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.CalOperationVO;

import org.jetbrains.annotations.Nullable;

/**
 *  根据参数信息，进行异步算薪
 *  1、启动前置计算
 *  2、循环批次调用算薪服务
 */
public class SalaryCalculateAsyncTask {
    private static final Log log = LogFactory.getLog(SalaryCalculateAsyncTask.class);
    /**
     * Job name given to every JobRequest that useServerless submits.
     */
    private static final String JOBNAME = "SalaryCalculateJob";
    /**
     * Org id, view type and parameter key together locate the serverless switch that
     * getIsUseServerlessFlag reads.
     */
    private static final long ORGID = 100000L;
    private static final String VIEWTYPE = "15";
    private static final String USESERVERLESS_KEY = "useserverless";

    /**
     * When isSyncCal is true, batches run in this thread, results go into responseMap, and an
     * analysis failure is rethrown. Otherwise batches are handed off and analysis failures end the
     * call quietly.
     */
    public void execute(String traceId,
                        Long calTaskId,
                        Long recordId,
                        String calType,
                        boolean resultCheck,
                        boolean isSyncCal,
                        Map<Long, Map<String, Object>> responseMap, boolean isRetroCal) {
        log.info("SalaryCalculateAsyncTask  start, calTaskId = {},recordId = {},calType = {},resultCheck:{}",
                calTaskId, recordId, calType, resultCheck);
        Date startDate = new Date();
        ISWCAppCache appCache;
        // Retro runs use the key "SWC_CAL_<recordId>#<traceId>", for example recordId 42 and
        // traceId t1 give SWC_CAL_42#t1, so two retro runs of one record use separate caches.
        if (isRetroCal) {
            String singleRecordId = new StringBuilder(String.valueOf(recordId)).append("#").append(traceId).toString();
            log.info("SalaryCalculateAsyncTask execute singleRecordId:{}", singleRecordId);
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", singleRecordId));
        } else {
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        }
        // The flag is written before analysis starts, so it is already in the cache when analysis
        // runs.
        appCache.put("resultCheck", resultCheck);
        //重算缓存一个比例字段
        Boolean resetProration = appCache.get("resetProration", Boolean.class);
        // A missing flag counts as false, and the same value is passed to every batch.
        if (resetProration == null) {
            resetProration = Boolean.FALSE;
        }
        // The list is read before analysis and held locally, so the removals further down do not
        // affect the detail builders or the dispatch loop.
        List<String> calBatchIdList = (List<String>) appCache.get("calBatchIdList", List.class);
        // A terminated request stops here without writing details or an operation record; the same
        // check runs again after analysis.
        if (CalUtils.isTerminationCal(recordId)) {
            return;
        }
        // 获取系统参数，是否保留算薪数据
        CalUtils.getSystemParamSetScalValue(recordId);

        //   对批次进行分析
        try {
            // Analysis runs first, then the detail rows are built and saved. If any of these steps
            // throws, the catch below handles it.
            HandleParamsBeforeCalService handleParamsBeforeCalService = new HandleParamsBeforeCalService();
            handleParamsBeforeCalService.handleParamsBeforCal(traceId, calTaskId, recordId, calType, isRetroCal);
            //   批次分析完成，重新生成计算明细表，设置计算状态为正在计算
            DynamicObjectCollection calDetailList = buildCalingCalDetailList(calBatchIdList, calTaskId, recordId, appCache);
            // 保存算薪记录
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
            // 批量保存计算记录信息
            calDetailHelper.save(calDetailList);
        } catch (Exception e) {
            // handleCalFail has to run before these removals because it reads the person id list
            // and calPersonFileRelMap from this cache.
            log.error("handleParamsBeforCal fail", e);
            handleCalFail(calBatchIdList, calTaskId, recordId, appCache, e.getMessage(), calType);
            appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId));
            appCache.remove("calPersonFileRelMap");
            appCache.remove("oldCalStatusMap");
            appCache.remove(String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, calType));
            // The failure path records the same EXPAND operation as the success path, with both
            // counts set to zero.
            CalOperationVO operationVO = CalUtils.genCalOperationObj(traceId, calType, 0, 0);
            CalUtils.addCalOperation(recordId, 0L, OperationTypeEnum.EXPAND.getCode(), startDate, operationVO);
            // Synchronous callers get a KDBizException that wraps the cause and carries its
            // message; asynchronous calls simply return.
            if (isSyncCal) {
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            } else {
                return;
            }
        }

        if (CalUtils.isTerminationCal(recordId)) {
            return;
        }

        // Retro runs keep these entries in their trace-scoped cache, while normal runs drop them
        // once the detail rows are saved.
        if (!isRetroCal) {
            // 释放内存
            appCache.remove("calBatchIdList");
            appCache.remove("calPersonFileRelMap");
            appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId));
        }

        // 直接算 / 通过serverless算
        // 获取serverless开关
        Boolean isUseServerless = getIsUseServerlessFlag();
        // 循环批次计算
        try {
            // A null switch counts as off. Synchronous calls always take the in-thread loop,
            // whatever the switch says.
            if (isUseServerless != null && isUseServerless && !isSyncCal) {
                // 直接通过serverless服务算薪
                useServerless(traceId, String.valueOf(calTaskId), String.valueOf(recordId), calBatchIdList, resultCheck, isRetroCal, resetProration);
            } else {
                // 直接算薪
                for (String batchId : calBatchIdList) {
                    // Batches run in list order. An exception from one batch skips the remaining
                    // batches.
                    batchCal(traceId, calTaskId, recordId, batchId, resultCheck, responseMap, isSyncCal, isRetroCal, resetProration);
                }
            }
        } catch (Exception exception) {
            // Dispatch errors are only logged, so the completion operation below is still recorded
            // after a failed batch.
            log.error(exception);
        }
        //记录算薪完成事件
        CalOperationVO operationVO = CalUtils.genCalOperationObj(traceId, calType, 0, 0);
        CalUtils.addCalOperation(recordId, 0L, OperationTypeEnum.EXPAND.getCode(), startDate, operationVO);
        log.info("SalaryCalculateAsyncTask end, calTaskId = {},recordId = {},calType = {}", calTaskId, recordId, calType);
    }

    /**
     * 直接算
     */
    private void batchCal(String traceId, Long calTaskId, Long recordId, String batchId, boolean resultCheck, Map<Long, Map<String, Object>> responseMap, boolean isSyncCal, boolean isRetroCal, Boolean resetProration) {
        // Building the params removes the batch's cache entry in both modes. A synchronous run
        // calls CalService directly with responseMap; an asynchronous run sends the params as a
        // batch message.
        Map<String, Object> params = getCalParamsMap(traceId, String.valueOf(calTaskId), String.valueOf(recordId), batchId, resultCheck, isRetroCal, resetProration);
        if (isSyncCal) {
            CalService calService = new CalService(String.valueOf(calTaskId), String.valueOf(recordId), batchId, isSyncCal, responseMap);
            calService.setResetProration(resetProration);
            calService.cal((List<Long>) params.get("calPersonIdList"), (String) params.get("calType"), false, true, isRetroCal);
        } else {
            //发送计算消息
            CalUtils.sendBatchCalMessage(params);
        }
    }

    @Nullable
    private Boolean getIsUseServerlessFlag() {
        Boolean isUseServerless = null;
        try {
            AppParam appParam = new AppParam();
            appParam.setAppId("/UHLXNRR9KPZ");
            appParam.setOrgId(ORGID);
            appParam.setViewType(VIEWTYPE);
            isUseServerless = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, USESERVERLESS_KEY);
        } catch (Exception e) {
            log.error("get app parameter error", e);
            isUseServerless = false;
        }
        log.info("isUseServerless = {}", isUseServerless);
        return isUseServerless;
    }

    /**
     * Marks the whole request as failed. It loads the persons named by the cached id list, builds
     * one FAIL detail per person, and sets each person's status back in memory. Then, inside one
     * new transaction, it updates the record, finishes the request, adds the transfer task, saves
     * the persons and details, updates progress and releases the task. An exception rolls back
     * every write in that transaction and is only logged.
     */
    public void handleCalFail(List<String> calBatchIdList, Long calTaskId, Long recordId, ISWCAppCache appCache, String msg, String calType) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        List<Long> canCalPersonIdList = (List<Long>) appCache.get(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId), List.class);
        QFilter qFilter = new QFilter("id", "in", canCalPersonIdList);
        DynamicObject[] calPersons = calPersonHelper.query("id,calstatus", new QFilter[]{qFilter});
        // Maps each person id to its row, so buildFailCalDetailList can change person statuses in
        // place before they are saved below.
        Map<Long, DynamicObject> calPersonMap = Arrays.asList(calPersons).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));

        // 算薪明细
        DynamicObjectCollection calDetailList = buildFailCalDetailList(calBatchIdList, calTaskId, recordId, appCache, msg, calPersonMap);

        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        // Status "2" is written with zero successes, and the fail count equals the number of
        // cached persons. For example, 120 cached ids give failcount 120.
        DynamicObject calRecord = calRecordHelper.queryOne("id,calstatus,endtime,sucesscount,failcount,modifytime", recordId);
        calRecord.set("calstatus", "2");
        calRecord.set("endtime", new Date());
        calRecord.set("modifytime", new Date());
        calRecord.set("sucesscount", 0);
        calRecord.set("failcount", canCalPersonIdList.size());
        // requiresNew keeps these writes independent of any transaction that surrounds the caller.
        TXHandle txHandle = TX.requiresNew();
        try {
            calRecordHelper.updateOne(calRecord);
            // 将算薪请求置为完成
            CalRequestHelper.updateCalRequest(recordId, CalRequestStatusEnum.FINISHED.getCode());
            // 添加转换任务
            TransCaltableCommonHelper.addTransTask(calTaskId, "cal");
            // Saves the statuses that buildFailCalDetailList changed on these same objects.
            calPersonHelper.update(calPersonMap.values().toArray(new DynamicObject[calPersonMap.size()]));
            // 批量保存计算记录信息
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
            calDetailHelper.save(calDetailList);
            // 计算失败之后，刷新计算进度
            updateProgress(recordId, canCalPersonIdList.size());
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL.getOperationKey());
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        } catch (Exception e) {
            log.error(e);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * <刷新算薪请求的计算进度>
     */
    private void updateProgress(Long recordId, int failCount) {
        // The same fail count is added to three progress keys in the record's progress cache. For
        // record 42 these are pretax_cal_progress_42, tax_cal_progress_42 and
        // calrecord_progress_42.
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0, String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0, String.format(Locale.ROOT, "calrecord_progress_%s", recordId));
    }

    /**
     * Builds one FAIL detail per person in every cached batch, with failure type ANALYSIS_FAIL and
     * a shared message. As it goes, it rewrites each person's status through getCalStatusWhenFail.
     * Batches without a person list are skipped. Each batch's cache entry is removed once it has
     * been processed.
     */
    private DynamicObjectCollection buildFailCalDetailList(List<String> calBatchIdList, Long calTaskId, Long recordId, ISWCAppCache appCache, String msg, Map<Long, DynamicObject> calPersonMap) {

        Map<String, Long> calPersonFileRelMap = appCache.get("calPersonFileRelMap", Map.class);

        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        Map<String, Object> calBatchMap;
        DynamicObject calDetail;
        List<Long> calPersonIdList;
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (String calBatchId : calBatchIdList) {
            calBatchMap = (Map<String, Object>) appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class);
            calPersonIdList = (List<Long>) calBatchMap.get("calPersonIdList");
            if (calPersonIdList == null) {
                continue;
            }
            for (Long calPersonId : calPersonIdList) {
                calDetail = (DynamicObject) type.createInstance();
                calDetail.set("calpersonid", calPersonId);
                calDetail.set("salaryfile", calPersonFileRelMap.get(String.valueOf(calPersonId)));
                calDetail.set("record", recordId);
                calDetail.set("batch", calBatchId);
                calDetail.set("caltask", calTaskId);
                calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
                calDetail.set("failtype", FailureTypeEnum.ANALYSIS_FAIL.getCode());
                // Only the first 900 characters of the message are kept, so a 1200-character
                // message loses its last 300 characters; a null message stays null.
                if (msg != null && msg.length() > 900) {
                    calDetail.set("failmsg", msg.substring(0, 900));
                } else {
                    calDetail.set("failmsg", msg);
                }
                calDetail.set("creator", userId);
                calDetail.set("createtime", date);
                calDetail.set("modifier", userId);
                calDetail.set("modifytime", date);
                calDetailList.add(calDetail);

                // 对算薪人员状态进行更新
                DynamicObject calPerson = calPersonMap.get(calPersonId);
                // Changes the object that sits in calPersonMap, so handleCalFail persists the new
                // status.
                String calStatus = getCalStatusWhenFail(calPerson.getString("calstatus"));
                calPerson.set("calstatus", calStatus);
            }
            //释放缓存
            appCache.remove(String.format(Locale.ROOT, "calbatch_%s", calBatchId));
        }
        return calDetailList;
    }

    /**
     * 根据算薪出错时的状态判断应该改回哪一个状态
     */
    private String getCalStatusWhenFail(String calStatus) {
        // CALING becomes PRECAL_ERROR, PRECAL_CALED becomes PUSHTAX_ERROR, and TAX_CALED becomes
        // AFTERCAL_ERROR. Any other value, null included, comes back unchanged.
        String state;
        if (SWCStringUtils.equals(calStatus, CalStateEnum.CALING.getCode())) {
            // 说明是前置过程中出的错，将状态置为前置出错
            state = CalStateEnum.PRECAL_ERROR.getCode();
        } else if (SWCStringUtils.equals(calStatus, CalStateEnum.PRECAL_CALED.getCode())) {
            // 说明是申报个税计算过程中出的错，将状态置为申报个税计算过程中出错
            state = CalStateEnum.PUSHTAX_ERROR.getCode();
        } else if (SWCStringUtils.equals(calStatus, CalStateEnum.TAX_CALED.getCode())) {
            // 说明是后置计算过程中出的错，将状态置为后置计算状态
            state = CalStateEnum.AFTERCAL_ERROR.getCode();
        } else {
            state = calStatus;
        }
        return state;
    }

    /**
     * 构建算薪明细字段
     */
    private DynamicObjectCollection buildCalingCalDetailList(List<String> calBatchIdList, Long calTaskId, Long recordId, ISWCAppCache appCache) {
        //给算薪明细保存使用
        Map<String, Long> calPersonFileRelMap = appCache.get("calPersonFileRelMap", Map.class);

        // Uses the same row layout as the failure builder, but with CALING status and no failure
        // fields. Batch cache entries are left in place because getCalParamsMap reads them later.
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        Map<String, Object> calBatchMap = null;
        DynamicObject calDetail = null;
        List<Long> calPersonIdList = null;
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (String calBatchId : calBatchIdList) {
            calBatchMap = (Map<String, Object>) appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class);
            calPersonIdList = (List<Long>) calBatchMap.get("calPersonIdList");
            if (calPersonIdList == null) {
                continue;
            }
            for (Long calPersonId : calPersonIdList) {
                calDetail = (DynamicObject) type.createInstance();
                calDetail.set("calpersonid", calPersonId);
                calDetail.set("salaryfile", calPersonFileRelMap.get(String.valueOf(calPersonId)));
                calDetail.set("record", recordId);
                calDetail.set("batch", calBatchId);
                calDetail.set("caltask", calTaskId);
                calDetail.set("calstatus", CalStatusEnum.CALING.getCode());
                calDetail.set("creator", userId);
                calDetail.set("createtime", date);
                calDetail.set("modifier", userId);
                calDetail.set("modifytime", date);
                calDetailList.add(calDetail);
            }
        }
        return calDetailList;
    }

    /**
     * 通过Serverless方式
     */
    private void useServerless(String traceId, String calTaskId, String recordId, List<String> calBatchIdList, boolean resultCheck, boolean isRetroCal, Boolean resetProration) {
        // Each batch becomes its own JobRequest that carries the current RequestContext and goes
        // to the serverless thread pool. The method returns once every batch is queued, without
        // waiting for any of them.
        JobRequest jobTask = null;
        Map<String, Object> params = null;
        ServerlessJobThreadTask task = null;
        for (String calBatchId : calBatchIdList) {
            params = getCalParamsMap(traceId, calTaskId, recordId, calBatchId, resultCheck, isRetroCal, resetProration);
            // The cast holds because getCalParamsMap always returns a HashMap.
            jobTask = new JobRequest(JOBNAME, (Serializable) params);
            task = new ServerlessJobThreadTask(jobTask, RequestContext.get());
            // 提交到线程池
            SWCThreadPoolFactory.getServerlessCreateThreadpool().execute(task);
        }
    }

    /**
     * Uses the same cache-key rule as execute. It copies calType and the person list out of the
     * batch entry, adds the run flags and the send time in milliseconds, and then deletes the
     * entry.
     */
    private Map<String, Object> getCalParamsMap(String traceId, String calTaskId, String recordId, String calBatchId, boolean resultCheck, boolean isRetroCal, Boolean resetProration) {
        ISWCAppCache appCache;
        if (isRetroCal) {
            String singleRecordId = new StringBuilder(recordId).append("#").append(traceId).toString();
            log.info("getCalParamsMap singleRecordId:{}", singleRecordId);
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", singleRecordId));
        } else {
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        }
        // 组装算薪之前的参数信息
        String cacheBatchKey = String.format(Locale.ROOT, "calbatch_%s", calBatchId);
        log.info("getCalParamsMap cacheBatchKey:{}", cacheBatchKey);
        Map<String, Object> calBatchMap = (Map<String, Object>) appCache.get(cacheBatchKey, Map.class);
        // Eight entries fit within the initial capacity of 10.
        Map<String, Object> params = new HashMap<>(10);
        params.put("calTaskId", calTaskId);
        params.put("calRecordId", recordId);
        params.put("calBatchId", calBatchId);
        params.put("calType", calBatchMap.get("calType"));
        params.put("calPersonIdList", calBatchMap.get("calPersonIdList"));
        params.put("resultcheck", resultCheck);
        params.put("resetProration", resetProration);
        params.put("mqSendTime", System.currentTimeMillis());
        // Deleting the entry means a second call for the same batch finds nothing in the cache.
        appCache.remove(cacheBatchKey);

        return params;
    }
}
