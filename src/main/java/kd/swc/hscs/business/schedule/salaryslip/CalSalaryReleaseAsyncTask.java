/*
 * Scheduled job that turns a calculation record's cached batches into salary slip generation work.
 * It reads batch ids, task ids, the view flag and custom dates from an app cache keyed by the
 * record id, then fills two instance maps: data precision scales, and per-task CalTaskInfo objects
 * enriched with pay group summary views and rule salary items. Those maps must be built before any
 * batch is dispatched, because every batch parameter map carries references to them. Depending on
 * the useserverless app parameter, each batch is handed to a serverless thread pool or sent as a
 * batch message.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.io.Serializable;
import java.text.MessageFormat;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.serverless.api.JobRequest;
import kd.bos.serverless.api.ServerlessFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;
import kd.swc.hscs.business.thread.CalSalaryReleaseServerlessJobThreadTask;

/**
 * @Description 薪酬计算定时任务——生成工资单
 */
public class CalSalaryReleaseAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(CalSalaryReleaseAsyncTask.class);

    /**
     * Job name given to every serverless JobRequest built in useServerless.
     */
    private static final String JOBNAME = "CalSalaryReleaseJob";

    /**
     * App parameter key read in execute; a missing value falls back to message dispatch.
     */
    private static final String USESERVERLESS_KEY = "useserverless";

    /**
     * 数据精度值
     * key:数据精度id
     * value:精度
     */
    private Map<Long, Integer> dataprecisionMap;

    /**
     * 计算任务id和计算任务信息
     */
    private Map<Long, CalTaskInfo> calTaskInfoMap;


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // String.valueOf turns a missing recordId into the text null, so a cache key is still
        // formed.
        String recordId = String.valueOf(params.get("recordId"));
        log.info("CalSalaryReleaseAsyncTask  start, recordId = {}", recordId);
        // 获取当前记录对应缓存
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        // Cached values are read before the try block, but a missing list only fails later inside
        // it, for example at calTaskIdList.size(), where the error is caught and logged.
        List<String> calBatchIdList = (List<String>) appCache.get("calBatchIdList", List.class);
        List<Long> calTaskIdList = (List<Long>) appCache.get("calTaskIdList", List.class);
        // 是否使用老界面
        Boolean isUseOldView = appCache.get("calIsUseOldView", Boolean.class);
        Boolean isUseServerLess = null;
        try {

            // 根据数据精度表获取数据精度值
            instanceDataPrecisionMap();
            // 根据计算任务id列表获取任务信息
            DynamicObject[] objects = getTaskDataByTaskId(calTaskIdList);
            // 构建计算规则和计算任务关系
            Map<Long, List<Long>> calRulevIdMap = new HashMap<>(calTaskIdList.size());
            // 构建计算任务信息，并查询计算规则中的薪资项目
            Date customStartDate = appCache.get("customStartDate", Date.class);
            Date customEndDate = appCache.get("customEndDate", Date.class);
            // Fills calTaskInfoMap and groups task ids by rule version in calRulevIdMap;
            // findSalaryItem needs both, so this order matters.
            getCalTaskInfo(objects, calRulevIdMap, customStartDate, customEndDate);
            findSalaryItem(calRulevIdMap);

            // 判断是否使用Serverless任务队列
            AppParam appParam = CalSalarySlipUtils.getAppParam();
            isUseServerLess = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, USESERVERLESS_KEY);
            log.info("isUseServerLess ={}", isUseServerLess);
            // Only an explicit true selects serverless; null or false sends messages.
            if (null != isUseServerLess && isUseServerLess) {
                // Serverless
                useServerless(recordId, calBatchIdList, isUseOldView);
            } else {
                // 分批次推送消息
                Map<String, Object> calParams = null;
                // Each batch gets its own parameter map, but all of them share the same precision
                // and task maps.
                for (String batchId : calBatchIdList) {
                    calParams = getCalParamsMap(recordId, batchId, isUseOldView);
                    CalSalarySlipUtils.sendBatchCalMessage(calParams);
                }
            }
            log.info("SalaryCalculateAsyncTask end,recordId = {}", recordId);
        } catch (Exception e) {
            // Any failure from any step is logged here and not rethrown, so execute returns
            // normally and batches after a failing one are not dispatched.
            log.error("get app parameter error", e);
        }
    }

    /**
     * Builds one JobRequest per batch and runs it on the serverless creation pool together with
     * the current RequestContext; execution is handed to the pool, so this method does not wait
     * for the jobs.
     */
    private void useServerless(String recordId, List<String> calBatchIdList, Boolean isUseOldView) {
        JobRequest jobTask;
        Map<String, Object> params = null;
        CalSalaryReleaseServerlessJobThreadTask task;
        for (String calBatchId : calBatchIdList) {
            params = getCalParamsMap(recordId, calBatchId, isUseOldView);
            jobTask = new JobRequest(JOBNAME, (Serializable) params);
            task = new CalSalaryReleaseServerlessJobThreadTask(jobTask, RequestContext.get());
            SWCThreadPoolFactory.getServerlessCreateThreadpool().execute(task);
        }
    }

    private Map<String, Object> getCalParamsMap(String recordId, String calBatchId, Boolean isUseOldView) {
        Map<String, Object> params = new HashMap<>(5);
        params.put("calRecordId", recordId);
        params.put("calBatchId", calBatchId);
        params.put("calIsUseOldView", isUseOldView);
        // 存放精度值
        params.put("data_precision", dataprecisionMap);
        // 存放计算任务对象信息
        params.put("caltask_relation", calTaskInfoMap);
        return params;
    }

    /**
     * Submits a job with a one-hour timeout (60 * 60 = 3600); on an exception the batch id is
     * added to failSubmitList and the error is logged with the batch and job ids.
     */
    private void submit(String batchId, JobRequest jobTask, List<String> failSubmitList) {
        int timeout = 60 * 60;
        String msg;
        log.info("submit serverless job begin,jobId={}", jobTask.getJobid());
        try {
            ServerlessFactory.createSubmitter().submit(jobTask, timeout);
        } catch (Exception e) {
            log.error(e);
            failSubmitList.add(batchId);
            msg = ResManager.loadKDString("批次为“{0}”提交扩容失败：扩容任务ID为{1}，错误信息为{2}。",
                    "SalaryCalculateAsyncTask_0", "swc-hscs-business", new Object[0]);
            log.error(MessageFormat.format(msg, batchId, jobTask.getJobid(), e.getMessage()));
        }
        msg = ResManager.loadKDString("批次为“{0}”提交扩容成功，扩容任务ID为{1}。",
                "SalaryCalculateAsyncTask_1", "swc-hscs-business", new Object[0]);
        log.info(MessageFormat.format(msg, batchId, jobTask.getJobid()));

    }

    /**
     * 获取计算任务信息
     * @param calTaskIdList 计算任务id列表
     * @return 计算任务数据
     */
    private DynamicObject[] getTaskDataByTaskId(List<Long> calTaskIdList){
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id", "in", calTaskIdList);
        // Reads the task fields used by getCalTaskInfo, including rule version, currency and pay
        // group; ids not found are simply absent from the result.
        return taskHelper.query("id,payrolldate,tasktype,paydate,calcount,STARTDATE,ENDDATE,calrulev.id,payrollgroupv.currency,payrollgroup.id",
                new QFilter[]{taskFilter});
    }

    /**
     * 获取发薪组和工资条汇总方案关系
     * @param tasks 计算任务
     * @return key:发薪组id，value:工资条汇总方案id列表
     */
    private Map<Long,List<Long>> getSumViewListMapByGroupId(DynamicObject[] tasks){

        // The set collapses tasks sharing a pay group, so each group is queried once.
        Set<Long> payGroupIdSet = new HashSet<>(16);
        for (DynamicObject task : tasks) {
            payGroupIdSet.add(task.getLong("payrollgroupv.id"));
        }
        SWCDataServiceHelper payGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("id", "in", payGroupIdSet);
        DynamicObject[] payGroupCol = payGroupHelper.query("id,payrollgrpmulsum",new QFilter[]{filter});
        Map<Long,List<Long>> map = new HashMap<>(16);
        for (DynamicObject payGroup : payGroupCol) {
            // Each pay group maps to the ids of its multi-select summary views, in collection
            // order.
            List<Long> sumViewList = payGroup.getDynamicObjectCollection("payrollgrpmulsum").stream().map(data -> (data.getLong("fbasedataid.id"))).collect(Collectors.toList());
            map.put(payGroup.getLong("id"),sumViewList);
        }
        return map;
    }

    /**
     * 构建计算规则id和计算任务id的关系集合
     * 构建计算任务集合，保存计算任务id和任务信息
     * @param taskObjects 计算任务
     * @param calRulevIdMap 计算规则id和计算任务id列表
     */
    private void getCalTaskInfo(DynamicObject[] taskObjects,Map<Long, List<Long>> calRulevIdMap,Date customStartDate,Date customEndDate){
        // Replaced on every call, so only the tasks passed in this run are held.
        calTaskInfoMap = new HashMap<>(taskObjects.length);
        // Pay groups missing from this map get an empty summary view list through getOrDefault
        // further down.
        Map<Long, List<Long>> sumViewListMap = getSumViewListMapByGroupId(taskObjects);
        for (DynamicObject taskObject : taskObjects) {
            // 计算任务id
            Long id = taskObject.getLong("id");
            // 发薪组货币id
            Long calCurrencyId = taskObject.getLong("payrollgroupv.currency.id");
            // 货币精度
            int calCurrencyScale = taskObject.getInt("payrollgroupv.currency.amtprecision");
            // 计算规则
            Long calRulevId = taskObject.getLong("calrulev.id");
            // 薪酬期间
            Date payrolldate = taskObject.getDate("payrolldate");
            // 计算次数
            Long calcount = taskObject.getLong("calcount");
            // 开始时间
            Date startdate = taskObject.getDate("STARTDATE");
            // 结束时间
            Date enddate = taskObject.getDate("ENDDATE");
            CalTaskInfo taskInfo = new CalTaskInfo();
            taskInfo.setTaskId(id);
            // 货币id和精度值
            taskInfo.setCalCurrencyId(calCurrencyId);
            taskInfo.setCalCurrencyScale(calCurrencyScale);
            taskInfo.setCalrulevId(calCurrencyId);
            taskInfo.setCalrulevId(calRulevId);
            taskInfo.setPayrollDate(payrolldate);
            taskInfo.setCalCount(calcount);
            taskInfo.setStartDate(startdate);
            taskInfo.setEndDate(enddate);
            // 自定义起止日期

            taskInfo.setCustomStartDate(customStartDate);
            taskInfo.setCustomEndDate(customEndDate);
            // 发薪日期和发薪组
            taskInfo.setPayDate(taskObject.getDate("paydate"));
            taskInfo.setPayrollgroupId(taskObject.getLong("payrollgroup.id"));
            // 任务类型
            taskInfo.setTaskType(taskObject.getString("tasktype"));
            // 发薪组的工资条汇总方案
            taskInfo.setSalarySlipSumViewList(sumViewListMap.getOrDefault(taskObject.getLong("payrollgroupv.id"),new ArrayList<>()));
            // Keyed by task id; a repeated id would overwrite the earlier entry.
            calTaskInfoMap.put(id,taskInfo);

            // 按计算规则归集计算任务
            List<Long> taskIdList  = calRulevIdMap.getOrDefault(calRulevId, new ArrayList<>());
            // getOrDefault hands back a new list that is not yet in the map, so the put that
            // follows is what stores it. Example: tasks 11 and 12 on rule version 3 give
            // {3=[11,12]}.
            taskIdList.add(id);
            calRulevIdMap.put(calRulevId,taskIdList);
        }
    }

    /**
     * 根据计算规则查询应发、实发及实发项薪资项目，写入对应的计算任务信息
     */
    private void findSalaryItem(Map<Long, List<Long>> calRulevIdMap){
        SWCDataServiceHelper taskRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        // One query covers all rule versions collected from the tasks.
        QFilter taskRuleFilter = new QFilter("id","in",calRulevIdMap.keySet());
        DynamicObject[] calRuleDatas = taskRuleHelper.query("id,totalsalary,netsalary,calruleitementry.salaryitem,calruleitementry.ispayoutitem",
                new QFilter[]{taskRuleFilter});

        for (DynamicObject calRuleData : calRuleDatas){
            Long id = calRuleData.getLong("id");
            // 收集是否实发项为是的薪资项id
            DynamicObjectCollection itemCollection =  calRuleData.getDynamicObjectCollection("calruleitementry");
            // Built per rule and shared, not copied, by every task of that rule.
            Set<Long> payItemIdSet = new HashSet<>(16);
            for (DynamicObject itemData : itemCollection) {
                long salaryItemId = itemData.getLong("salaryitem.id");
                // Only entries whose ispayoutitem is 1 count as payout items.
                if (itemData.getString("ispayoutitem").equals("1")) {
                    payItemIdSet.add(salaryItemId);
                }
            }

            List<Long> taskIds = calRulevIdMap.get(id);
            if(taskIds != null){
                taskIds.forEach(taskId ->{
                    CalTaskInfo taskInfo = calTaskInfoMap.get(taskId);
                    // Gross and net salary item ids come from the rule header and are the same for
                    // all its tasks.
                    taskInfo.setTotalSalaryItemId(calRuleData.getLong("totalsalary.id"));
                    taskInfo.setNetSalaryItemId(calRuleData.getLong("netsalary.id"));
                    taskInfo.setPayItemIdSet(payItemIdSet);
                });
            }
        }
    }

    /**
     * 加载数据精度值，已加载时不再查询
     */
    private void instanceDataPrecisionMap(){
        // Loaded once per task instance; later calls reuse the map.
        if(dataprecisionMap == null){
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
            // Rows with enable 0 or 1 are included, and the map goes from precision id to scale.
            QFilter filter = new QFilter("enable","in",new String[]{"0","1"});
            DynamicObject[] objects = helper.query("id,scale",new QFilter[]{filter});
            dataprecisionMap = new HashMap<>(objects.length);
            for (DynamicObject dynamicObject : objects){
                dataprecisionMap.put(dynamicObject.getLong("id"),dynamicObject.getInt("scale"));
            }
        }
    }
}
