/*
 * Builds and saves pay detail records for one batch of payroll calculation persons, running as a
 * Callable that reports its counts in a PayDetailResult. The call loads persons, the scheme and
 * rule snapshots, calculation results, recent pay settings, pay subjects and bank cards into a
 * PayDetailDataBuild, then turns them into one CreatePayDetailDTO per person. It validates those
 * DTOs and converts the survivors into pay detail rows through the amount, pay-info and detail
 * services. Rows then pass an extension hook and an amount reconciliation before being written in
 * a new transaction, either as a first creation or as a resend that abandons earlier details.
 * successNum and errorMsgList are shared state that every stage lowers or appends to, and the
 * finally block publishes them to the app cache under a distributed lock and counts down the
 * caller's latch.
 */
package kd.swc.hscs.business.paydetail.thread;

import com.google.common.collect.HashBasedTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.IPayDetailExtService;
import kd.sdk.swc.hscs.common.events.AfterCreatePayDetailEvent;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.PayDetailResult;
import kd.swc.hscs.business.paydetail.CreatePayDetailHelper;
import kd.swc.hscs.business.paydetail.PayDetailExtService;
import kd.swc.hscs.business.paydetail.createobject.CalPayDetailInfoService;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailCommonDTO;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.CreatePayInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayInfoDTO;
import kd.swc.hscs.business.paydetail.payamount.CalPayDetailPayAmountService;
import kd.swc.hscs.business.paydetail.payinfo.CalPayDetailPayService;
import kd.swc.hscs.business.paydetail.validator.CalPayDetailValidatorService;

/**
 * 生成发放明细任务
 */
public class CreatePayDetailThread implements Callable<PayDetailResult> {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(CreatePayDetailThread.class);

    /**
     * requestContext
     */
    private RequestContext requestContext;

    /**
     * 同步计数工具
     */
    private CountDownLatch latch;

    /**
     * 任务计算人员ID
     */
    private List<Long> calPersonIdList;

    /**
     * 任务人员对应的档案id,用于查询近期发放设置
     */
    private List<Long> salaryFileIdList;

    /**
     * 发放科目IDList
     */
    private Set<Long> paySubjectIdList;

    /**
     * 个人银行卡IDList
     */
    private Set<Long> perBankCardIdList;

    /**
     * 生成发放明细基本信息
     */
    private List<CreatePayDetailDTO> createPayDetailDTOList;

    /**
     * 生成发放明细公共信息
     */
    private CreatePayInfoDTO createPayInfo;

    /**
     * 错误信息
     */
    private List<String> errorMsgList;

    /**
     * 成功数量
     */
    private Integer successNum;

    /**
     * 生成类型
     */
    private CreatePayDetailType type;

    /**
     * 操作异步key
     */
    private String batchId;

    /**
     * 算薪任务ID
     */
    private Long calPayRollTaskId;

    /**
     * 实体名称（是人员算薪结果还是发放明细）
     */
    private String entityName;

    /**
     * Only the person ids, task id, batch key, entity name and type are taken here.
     * salaryFileIdList, createPayDetailDTOList and createPayInfo stay null until initData runs
     * inside call, so call is the only entry point that leaves the object usable. The latch must
     * be shared with the caller that waits for all worker threads, since call counts it down
     * exactly once.
     */
    public CreatePayDetailThread(RequestContext requestContext, CountDownLatch latch, CreatePayDetailType type, List<Long> calPersonIdList, Long calPayRollTaskId, String batchId, String entityName) {
        this.requestContext = requestContext;
        this.latch = latch;
        this.calPersonIdList = calPersonIdList;
        this.paySubjectIdList = new HashSet<>(16);
        this.perBankCardIdList = new HashSet<>(16);
        this.errorMsgList = new ArrayList<>(10);
        // Starts at the number of requested persons, e.g. 50 ids gives 50; call overwrites it
        // before any counting depends on it.
        this.successNum = calPersonIdList.size();
        this.batchId = batchId;
        this.calPayRollTaskId = calPayRollTaskId;
        this.type = type;
        this.entityName = entityName;
    }

    /**
     * Stage order matters: validation needs the DTOs built by initData, the reconciliation needs
     * the amount table filled while building rows, and saving needs the rows that survived
     * reconciliation. Any exception zeroes successNum, but the finally block still publishes
     * progress and counts the latch down, so a waiting caller is never left blocked by a failed
     * thread.
     */
    @Override
    public PayDetailResult call() {

        //设置RequestContext
        RequestContext.copyAndSet(this.requestContext);

        // The captured context is installed on this worker thread just above, so later
        // RequestContext.get() calls for the current user and the trace id in the operation log
        // see the caller's values.
        String traceId = this.requestContext.getTraceId();
        logger.info("Begin Create PayDetail TraceId ：{}", traceId);

        // The same flag goes to both the validator and the amount service, so they agree on
        // whether a zero net amount is acceptable.
        boolean canNetProjectZero = CreatePayDetailHelper.isCanNetProjectZero();

        // Created before the try so that its exchange-rate and bank-card checks can still run
        // after saving; init must run before the first validator call.
        CalPayDetailValidatorService validatorService = new CalPayDetailValidatorService(this.type, canNetProjectZero);
        try {
            //1.1初始化Data
            initData();

            //1.2 数据检验
            validatorService.init();
            // Each DTO is validated once; all its messages go into errorMsgList, and any non-empty
            // result removes the person from further processing.
            this.createPayDetailDTOList.removeIf(dto -> {
                List<String> errorMsg = validatorService.validator(dto);
                errorMsgList.addAll(errorMsg);
                return !errorMsg.isEmpty();
            });

            // With no valid persons the method returns early, counting every requested person as
            // failed; the finally block still runs first, so the zero success count is published
            // and the latch released.
            if (this.createPayDetailDTOList.isEmpty()) {
                this.successNum = 0;
                return getPayDetailResult(this.successNum, this.calPersonIdList.size());
            }

            // From here successNum counts only persons still in the list, and it is lowered again
            // at every later stage that drops a person.
            this.successNum = this.createPayDetailDTOList.size();

            logger.info("Validator End SuccessNum :{}", this.successNum);

            //2.0 数据组装
            //2.1 发放金额 优先级队列
            CalPayDetailPayAmountService service = new CalPayDetailPayAmountService(canNetProjectZero);

            // infoService is kept beyond the loop because it records salary files lacking a usable
            // bank card, which validatorBankCard reads after saving.
            CalPayDetailInfoService infoService = new CalPayDetailInfoService();
            CalPayDetailPayService payService = new CalPayDetailPayService();
            // Collects the rows for all persons; later stages filter this same collection in
            // place, so what remains at dealData is exactly what is saved.
            DynamicObjectCollection saveDetailCollection = new DynamicObjectCollection();

            //按人员、薪酬项目汇总核算金额
            HashBasedTable<Long, Long, BigDecimal> table = HashBasedTable.create();
            // table records each person's calculated total per salary item, and calPersonMap keeps
            // the person object only for persons that produced rows; both feed checkCalAmount.
            Map<Long, DynamicObject> calPersonMap = new HashMap<>(16);
            //组装有效发放数据
            this.createPayDetailDTOList.removeIf(detailDTO -> {
                DynamicObject calPerson = detailDTO.getCalPerson();
                Long calPersonId = calPerson.getLong("id");
                // The service is reused across persons: createPriorityQueue loads this person's
                // amounts and payAmountFormQueue drains them, so the two calls must stay paired
                // and in this order for each DTO.
                Map<Long, PayAmountDTO> payAmountMap = service.createPriorityQueue(detailDTO);
                List<PayAmountInfoDTO> amountInfoList = service.payAmountFormQueue();
                //非有效数据剔除
                if (amountInfoList.isEmpty()) {
                    // A person with no payable amount is dropped and counted out of successNum
                    // without any error message.
                    this.successNum--;
                    return true;
                }
                //2.2 个人收款卡 ---> 分录数据
                List<PayInfoDTO> payInfoDTOList = payService.getPaySubjectPayInfo(detailDTO, amountInfoList, createPayInfo);
                //2.1 发放信息
                infoService.createPayDetailInfo(calPerson, payInfoDTOList, saveDetailCollection);

                // Stores calTotal per person and salary item as the expected sum that
                // checkCalAmount compares against the calamount of the generated rows.
                payAmountMap.forEach((salaryItemId, payAmount) -> {
                    table.put(calPersonId, salaryItemId, payAmount.getCalTotal());
                });
                calPersonMap.put(calPersonId, calPerson);
                return false;
            });
            logger.info("Create PayDetail End SuccessNum :{}", this.successNum);

            //3. 调用扩展，处理生成发放明细的有效数据
            AfterCreatePayDetailEvent event = new AfterCreatePayDetailEvent(this.calPayRollTaskId,
                    saveDetailCollection);
            // 调用扩展
            invokeAfterPayDetail(event);

            //4 校验数据
            checkCalAmount(saveDetailCollection, table, calPersonMap);

            //5. 保存
            //5.1 保存发放明细
            dealData(saveDetailCollection);
            //5.2 币种汇率校验
            errorMsgList.addAll(validatorService.validatorExchange(service.getCurrencyIdsMapCurrencyNames()));
            //5.3 缺失有效个人收款卡
            errorMsgList.addAll(validatorService.validatorBankCard(infoService.getSalaryFileNotBankCardMap()));
        } catch (Exception e) {
            // The error is only logged; messages already gathered in errorMsgList are still
            // returned, but the whole batch counts as failed.
            logger.error("Create PayDetail Error:", e);
            this.successNum = 0;
        } finally {
            //更新进度和操作结果
            if (SWCStringUtils.isNotEmpty(this.batchId)) {
                // Progress is shared only when an operation key exists; without batchId nothing
                // reaches the cache.
                updateProcessAndHandelOperationResult();
            }
            // Counted down in finally so the latch reaches zero even after an exception.
            this.latch.countDown();
        }

        // The failed count is the remainder, e.g. 50 requested and 46 saved gives 46 successes and
        // 4 failures.
        return getPayDetailResult(this.successNum, this.calPersonIdList.size() - this.successNum);
    }

    /**
     * 更新进度和操作结果
     */
    private void updateProcessAndHandelOperationResult() {

        // All threads of one payroll task share this lock key, so their read-modify-write of the
        // cached messages and counters happens one at a time. tryLock waits up to 5*60*1000 =
        // 300000 ms; if the lock is not obtained in that time, this thread's messages and counts
        // are not recorded, and any exception is only logged.
        String lockKey = "updateCalPayRollTaskOperationProcess" + calPayRollTaskId;
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(5 * 60 * 1000L)) {
                // Messages are merged first, then counters; both build their cache keys from the
                // same batchId and task id.
                handelOperationResult();
                updateProcess();
            }
        } catch (Exception e) {
            logger.error("updateProgress error  :", e);
        }
    }

    /**
     * Appends this thread's saved ids to the list cached per batch and task, under its own lock
     * key so it does not contend with the progress lock. The list is created on first use, and ids
     * from earlier threads are kept because the cached list is read, extended and written back.
     */
    private void cacheCreatePayDetailSuccessIds(Long calPayRollTaskId, List<Long> successPkIds) {
        String lockKey = "cachePayDetailSuccessIds" + calPayRollTaskId;
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(5 * 60 * 1000L)) {
                ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
                List<Long> successIds = appCache.get(this.batchId + '_' + calPayRollTaskId + "createPayDetailIds", ArrayList.class);
                if (successIds == null) {
                    successIds = new ArrayList<>(10);
                }
                successIds.addAll(successPkIds);
                appCache.put(this.batchId + '_' + calPayRollTaskId + "createPayDetailIds", successIds);
            }
        } catch (Exception e) {
            logger.error("cachePayDetailSuccessIds error  :", e);
        }
    }

    private void handelOperationResult() {
        // Merges this thread's messages into the cached set for the batch and task; being a
        // HashSet, identical messages from different threads are stored once.
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        HashSet<String> errorInfos = appCache.get(this.batchId + '_' + calPayRollTaskId + "opfail", HashSet.class);
        if (errorInfos == null) {
            errorInfos = new HashSet<>(this.errorMsgList.size());
        }
        // For any entity other than the calculation person list, the text up to the first colon is
        // cut off, e.g. a message made of a file-number prefix, a full-width colon and a reason
        // keeps just the reason; for calculation persons the full text is kept.
        if (!SWCStringUtils.equals(this.entityName, "hsas_calperson")) {
            for (String errorMessage : errorMsgList) {
                // The full-width colon is tested first; only messages without one fall back to an
                // ASCII colon followed by a space.
                if (errorMessage.contains("：")) {
                    errorInfos.add(errorMessage.substring(errorMessage.indexOf('：') + 1));
                    // 英文冒号
                } else if (errorMessage.contains(": ")) {
                    // indexOf(": ") + 1 skips only the colon, so the kept text starts with the
                    // space that followed it.
                    errorInfos.add(errorMessage.substring(errorMessage.indexOf(": ") + 1));
                } else {
                    errorInfos.add(errorMessage);
                }
            }
        } else {
            errorInfos.addAll(this.errorMsgList);
        }
        appCache.put(this.batchId + '_' + calPayRollTaskId + "opfail", errorInfos);
    }

    private void updateProcess() {
        // Adds this thread's counts to the running totals for the batch and task. Example: 10
        // persons with successNum 7 on an empty cache stores success 7 and fail 3; if another
        // thread had already stored 20 and 5, the result is 27 and 8.
        ISWCAppCache appCache = SWCAppCache.get("SWC_PAYROLL_TASK");
        HashMap<String, Integer> process = appCache.get("process" + batchId + calPayRollTaskId, HashMap.class);
        if (process == null) {
            process = new HashMap<>(2);
            process.put("successCount", this.successNum);
            process.put("failCount", this.calPersonIdList.size() - this.successNum);
        } else {
            process.put("successCount", process.get("successCount") + this.successNum);
            // This thread's failure count is calPersonIdList.size() - successNum, the same figure
            // returned from call.
            process.put("failCount", process.get("failCount") + this.calPersonIdList.size() - this.successNum);
        }
        appCache.put("process" + batchId + calPayRollTaskId, process);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The steps depend on each other's output. queryCalPersonList must run first because it
        // fills calPersonList and salaryFileIdList, which the scheme, rule and pay-setting queries
        // read. The rule query must precede queryCalTableList because its pay-out item ids filter
        // the result entries. queryRecentPaySetting fills paySubjectIdList and perBankCardIdList,
        // which queryPaySubBankCardPaySetting looks up.
        PayDetailDataBuild payDetailData = new PayDetailDataBuild();
        //1.0 初始化人员及算薪结果
        queryCalPersonList(payDetailData);
        //1.1 初始化薪酬方案历史快照
        queryPayRollGroupInfo(payDetailData);
        //1.2 初始化算薪规则历史快照 ---> 发放项目
        queryCalRuleGetPayOutItem(payDetailData);
        //1.3 批量查询算薪结果
        queryCalTableList(payDetailData);
        //1.4 近期发放设置
        queryRecentPaySetting(payDetailData);
        //1.5 查询发放科目 个人银行卡 信息
        queryPaySubBankCardPaySetting(payDetailData);
        //1.6 组装初始数据
        createPayDetailEntity(payDetailData);
    }

    /**
     * 组装初始数据
     *
     * @param payDetailData 原始数据
     */
    private void createPayDetailEntity(PayDetailDataBuild payDetailData) {

        // Builds one DTO per loaded person, pairing the person with its calculation result rows
        // and the pay setting of its salary file; either lookup may return null when nothing was
        // found.
        List<DynamicObject> calPersonList = payDetailData.getCalPersonList();
        Map<Long, List<DynamicObject>> calPersonIdMapCalResult = payDetailData.getCalPersonIdMapCalResult();
        Map<Long, DynamicObject> salaryFileMapPaySetting = payDetailData.getSalaryFileMapPaySetting();
        DynamicObject payRollGroupHis = payDetailData.getPayRollGroupHis();

        Map<Long, Long> payOutItemIdDataRoundIdMap = payDetailData.getPayOutItemIdDataRoundIdMap();
        // A single common DTO holding the scheme snapshot and the pay-out item map is shared by
        // all persons.
        CreatePayDetailCommonDTO detailCommonDTO = new CreatePayDetailCommonDTO(payRollGroupHis, payOutItemIdDataRoundIdMap);

        this.createPayDetailDTOList = new ArrayList<>(calPersonList.size());
        for (DynamicObject calPerson : calPersonList) {
            long calPersonId = calPerson.getLong("id");
            long salaryFileId = calPerson.getLong("salaryfile.id");

            CreatePayDetailDTO detailDTO = new CreatePayDetailDTO(calPerson, calPersonIdMapCalResult.get(calPersonId), salaryFileMapPaySetting.get(salaryFileId));
            detailDTO.setCommonDTO(detailCommonDTO);
            this.createPayDetailDTOList.add(detailDTO);
        }
        // Lookup maps for pay subjects and bank cards are shared by all persons and handed to
        // getPaySubjectPayInfo while rows are built.
        this.createPayInfo = new CreatePayInfoDTO(payDetailData.getPaySubjectIdMap(), payDetailData.getPerBankCardIdMap());
    }

    /**
     * 查询薪酬方案信息
     *
     * @param payDetailData 查询结果
     */
    private void queryPayRollGroupInfo(PayDetailDataBuild payDetailData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        // Only the first person's scheme version id is read, so all persons in one batch are
        // treated as belonging to the same scheme version; an empty person list makes get(0)
        // throw, which call catches and reports as a failed batch.
        QFilter filter = new QFilter("id", "=", payDetailData.calPersonList.get(0).getLong("caltask.payrollgroupv.id"));

        DynamicObject payRollGroupHis = helper.queryOne("name,exratetable,currency,calruleitementry.ispayoutitem,calruleitementry.salaryitem", new QFilter[]{filter});
        payDetailData.setPayRollGroupHis(payRollGroupHis);
    }

    /**
     * 2.0 查询获取算薪规则发放项目
     *
     * @param payDetailData 查询结果
     */
    private void queryCalRuleGetPayOutItem(PayDetailDataBuild payDetailData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        // As with the scheme, the rule version comes from the first person only.
        QFilter filter = new QFilter("id", "=", payDetailData.calPersonList.get(0).getLong("caltask.calrulev.id"));
        DynamicObject calRuleHis = helper.queryOne("calruleitementry.ispayoutitem,calruleitementry.salaryitem", new QFilter[]{filter});
        DynamicObjectCollection calRuleEntry = calRuleHis.getDynamicObjectCollection("calruleitementry");

        Map<Long, Long> payOutItemIdDataRoundIdMap = new HashMap<>(16);
        // Keeps only entries marked as pay-out items, mapping salary item id to its data rounding
        // id; these keys later restrict which calculation result entries are read.
        for (DynamicObject entry : calRuleEntry) {
            if (entry.getBoolean("ispayoutitem")) {
                Long itemId = entry.getLong("salaryitem.id");
                Long dataRoundId = entry.getLong("salaryitem.dataround.id");
                payOutItemIdDataRoundIdMap.put(itemId, dataRoundId);
            }
        }
        payDetailData.setPayOutItemIdDataRoundIdMap(payOutItemIdDataRoundIdMap);
    }

    /**
     * 1. 查询算薪人员+算薪结果信息
     *
     * @param payDetailData 查询结果
     */
    private void queryCalPersonList(PayDetailDataBuild payDetailData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Loads persons by id; ids with no matching row do not appear, so calPersonList may be
        // shorter than calPersonIdList while failure counts still use the requested size.
        QFilter filter = new QFilter("id", "in", this.calPersonIdList);
        String selectProperties = "paystatus,calstatus,caltask,onholdstatus,salarystatus,org," +
                "salaryfile,person,caltask.payrollgroup,salaryfilev,calresultid,orgnempgroupv.empgroup," +
                "caltask,adminorg,empposorgrelhrv, entrydate,empentrelv,laborreltype,regulardate,actualquitdate," +
                "payrollgroupv,payperiod,belongperiod,trialperiodv";
        DynamicObject[] query = helper.query(selectProperties, new QFilter[]{filter});
        List<DynamicObject> calPersonList = new ArrayList<>(query.length);
        List<Long> calResultIdList = new ArrayList<>(query.length);
        this.salaryFileIdList = new ArrayList<>(query.length);
        for (DynamicObject calPerson : query) {
            long salaryFileId = calPerson.getLong("salaryfile.id");
            long calResultId = calPerson.getLong("calresultid");
            this.salaryFileIdList.add(salaryFileId);
            calPersonList.add(calPerson);
            // A result id of 0 means the person has no calculation result, so no result is queried
            // for it; the person itself is still kept.
            if (calResultId != 0) {
                calResultIdList.add(calResultId);
            }
        }
        payDetailData.setCalPersonList(calPersonList);
        payDetailData.setCalResultIdList(calResultIdList);
    }

    /**
     * 批量查询算薪结果
     *
     * @param payDetailData
     */
    private void queryCalTableList(PayDetailDataBuild payDetailData) {
        logger.info(" query calTable begin: {}", System.currentTimeMillis());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // 过滤数据
        QFilter filter = new QFilter("id", "in", payDetailData.getCalResultIdList());
        // Restricts entries to the salary items the rule marks as pay-out items, so other items
        // never reach the amount service.
        filter.and(new QFilter("hsas_caltableentry.salaryitem", "in", payDetailData.getPayOutItemIdDataRoundIdMap().keySet()));
        String selectProperties = "calpersonid,hsas_caltableentry.calamountvalue,hsas_caltableentry.salaryitem.id,hsas_caltableentry.slprorationindex";
        DynamicObject[] query = helper.queryOriginalArray(selectProperties, new QFilter[]{filter});
        //组装算薪结果
        Map<Long, List<DynamicObject>> calPersonIdMapCalResult = new HashMap<>(query.length);
        // Groups result rows by calculation person id, e.g. two rows for person 1001 yield one map
        // entry holding a list of two; getOrDefault creates the list on first sight and put stores
        // it back.
        for (DynamicObject calTable : query) {
            List<DynamicObject> calTableList = calPersonIdMapCalResult.getOrDefault(calTable.getLong("calpersonid"), new ArrayList<>(10));
            calTableList.add(calTable);
            calPersonIdMapCalResult.put(calTable.getLong("calpersonid"), calTableList);
        }
        payDetailData.setCalPersonIdMapCalResult(calPersonIdMapCalResult);
        logger.info(" query calTable end: {}", System.currentTimeMillis());
    }

    /**
     * 2.0 查询获取档案近期发放设置
     *
     * @param payDetailData 结果信息
     */
    private void queryRecentPaySetting(PayDetailDataBuild payDetailData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        String selectProperties = "id,sourcevid,salaryfile.id,salaryfile.sourcevid,entryentity.salaryitem,entryentity.salaryitemmark,entryentity.salaryitem.dataprecision.scale,entryentity.payrate,entryentity.paytype,entryentity.currency,entryentity.perbankcard,entryentity.paymentway,entryentity,payamount,entryentity.paysubject,entryentity.seq";
        // Restricts to the history version rows chosen by addHisVerFilter and to datastatus "1"
        // for the batch's salary files.
        QFilter salaryFileFilter = new QFilter("salaryfile", "in", this.salaryFileIdList);
        BaseDataHisHelper.addHisVerFilter(salaryFileFilter);
        salaryFileFilter.and(new QFilter("datastatus", "=", "1"));
        QFilter[] filters = new QFilter[]{
                salaryFileFilter
        };
        DynamicObject[] query = helper.query(selectProperties, filters);
        Map<Long, DynamicObject> salaryFileMapPaySetting = new HashMap<>(query.length);
        // Keyed by salary file id, so if two settings come back for one file, the later one
        // replaces the earlier. Every entry's pay subject and bank card ids are gathered into the
        // instance sets so the next step can load each kind in one query.
        for (DynamicObject paySetting : query) {
            salaryFileMapPaySetting.put(paySetting.getLong("salaryfile.id"), paySetting);
            DynamicObjectCollection paySettingEntryCol = paySetting.getDynamicObjectCollection("entryentity");
            paySettingEntryCol.forEach(obj -> {
                paySubjectIdList.add(obj.getLong("paysubject.id"));
                perBankCardIdList.add(obj.getLong("perbankcard.id"));
            });
        }
        payDetailData.setSalaryFileMapPaySetting(salaryFileMapPaySetting);
    }

    /**
     * 查询发放科目 个人银行卡 信息
     */
    private void queryPaySubBankCardPaySetting(PayDetailDataBuild payDetailData) {
        // Two bulk lookups by the id sets gathered from the pay settings; ids with no matching row
        // are simply absent from the maps.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_paysubject");
        String selectProperties = "id,sourcevid,cashintergration,payorgent.agentpayorg,payorgent.agentpayaccount," +
                "payorgent.agentpaybank,payorgent.isdefault,payorgent.applicationscope," +
                "payorgent.salaryitemmul,payorgent.paymethodmul,payorgent.currencymul,payorgent.bankpurposemul";
        QFilter filter = new QFilter("id", "in", this.paySubjectIdList);

        QFilter[] filters = new QFilter[]{
                filter
        };
        DynamicObject[] query = helper.query(selectProperties, filters);
        //组装发放科目
        Map<Long, DynamicObject> paySubjectIdMap = new HashMap<>(query.length);
        for (DynamicObject paySubject : query) {
            paySubjectIdMap.put(paySubject.getLong("id"), paySubject);
        }
        payDetailData.setPaySubjectIdMap(paySubjectIdMap);

        helper = new SWCDataServiceHelper("hrpi_perbankcard");
        selectProperties = "id,sourcevid,cardpurpose";
        filter = new QFilter("id", "in", this.perBankCardIdList);
        filters = new QFilter[]{
                filter
        };
        query = helper.query(selectProperties, filters);
        //组装个人银行卡
        Map<Long, DynamicObject> perBankCardIdMap = new HashMap<>(query.length);
        for (DynamicObject perBankCard : query) {
            perBankCardIdMap.put(perBankCard.getLong("id"), perBankCard);
        }
        payDetailData.setPerBankCardIdMap(perBankCardIdMap);
    }

    /**
     * 校验核算薪名单发放金额与核算发放明细分录金额总和是否一致
     *
     * @param payDetails
     * @param table
     * @param calPersonMap
     */
    private void checkCalAmount(DynamicObjectCollection payDetails, HashBasedTable<Long, Long, BigDecimal> table,
                                Map<Long, DynamicObject> calPersonMap) {

        // Verifies, per person and salary item, that the calamount of the generated rows adds up
        // exactly to the total stored in table. Example: a total of 1000 with rows of 600 and 400
        // goes 1000 to 400 to 0 and passes; rows of 600 and 500 reach -100 and fail at once; rows
        // summing to 900 leave 100 and fail in the second pass.
        Set<Long> errorCalPersonIdSet = new HashSet<>(16);

        for (DynamicObject payDetail : payDetails) {
            Long calPersonId = payDetail.getLong("calpersonid");
            // Once a person has failed, its remaining rows are skipped; its table values may stay
            // partly reduced, which does not matter because the second pass ignores failed
            // persons.
            if (errorCalPersonIdSet.contains(calPersonId)) {
                continue;
            }

            // 判断各个发未核算的金额是否 < 0
            Long salaryItemId = payDetail.getLong("salaryitem");
            BigDecimal calAmount = payDetail.getBigDecimal("calamount");
            BigDecimal calAmountTotal = table.get(calPersonId, salaryItemId);

            // A row whose item has no expected total, or that has no calamount, fails the person.
            if (calAmountTotal == null || calAmount == null) {
                logger.info("salaryItemId is {}, calAmountTotal is {}", salaryItemId, calAmountTotal);
                errorCalPersonIdSet.add(calPersonId);
                continue;
            }
            calAmountTotal = calAmountTotal.subtract(calAmount);
            if (calAmountTotal.compareTo(BigDecimal.ZERO) < 0) {
                logger.info("salaryItemId is {}, calAmountTotal is {}", salaryItemId, calAmountTotal);
                errorCalPersonIdSet.add(calPersonId);
                continue;
            }

            // Writes the remainder back so the next row for the same person and item subtracts
            // from it.
            table.put(calPersonId, salaryItemId, calAmountTotal);
        }

        // Any item left non-zero fails the person, including an item for which no row was
        // generated at all; an item whose total was exactly zero passes without rows.
        table.rowMap().forEach((calPersonId, salaryItemMap) -> {
            if (!errorCalPersonIdSet.contains(calPersonId)) {
                salaryItemMap.forEach((salaryItemId, calAmountTotal) -> {
                    if (calAmountTotal == null || calAmountTotal.compareTo(BigDecimal.ZERO) != 0) {
                        logger.info("salaryItemId is {}, calAmountTotal is {}", salaryItemId, calAmountTotal);
                        errorCalPersonIdSet.add(calPersonId);
                    }
                });
            }
        });

        // 删除这些人员的这些发放明细
        payDetails.removeIf(data -> {
            // All rows of a failed person are removed, not only the mismatched ones, so a person
            // is saved completely or not at all.
            Long calPersonId = data.getLong("calpersonid");
            return errorCalPersonIdSet.contains(calPersonId);
        });

        // 提示人员的发放明细数据有问题
        errorCalPersonIdSet.forEach(calPersonId -> {
            // calPersonMap holds every person that was added to table, so each failed id finds its
            // person for the file number in the message.
            DynamicObject calPerson = calPersonMap.get(calPersonId);
            errorMsgList.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：发放明细核算金额与核算名单核算金额不一致，请检查后重试。",
                    "CreatePayDetailThread_1", "swc-hscs-business",
                    new Object[0]), calPerson.getString("salaryfile.number")));
        });

        // Each failed person lowers the success count once, however many rows it had.
        this.successNum = this.successNum - errorCalPersonIdSet.size();
    }

    /**
     * 处理发放明细数据
     *
     * @param payDetails 数据
     */
    private void dealData(DynamicObjectCollection payDetails) {
        // Only NORMAL and RESEND write anything; any other type leaves the rows unsaved while
        // successNum keeps its value.
        switch (this.type) {
            case NORMAL:
                dealDataNormal(payDetails);
                break;
            case RESEND:
                dealDataResend(payDetails);
                break;
            default:
                break;
        }
    }

    /**
     * 数据正常保存
     *
     * @param payDetails 数据
     */
    private void dealDataNormal(DynamicObjectCollection payDetails) {
        if (payDetails.isEmpty()) {
            return;
        }

        // Drops rows of persons who already have a non-abandoned pay detail and returns the
        // remaining person ids; the collection is checked again because that step may leave it
        // empty.
        Set<Long> calPersonIds = queryPayDetailByCalPerson(payDetails);
        if (payDetails.isEmpty()) {
            return;
        }

        //7.1 补全ID
        long[] payDetailIds = DB.genLongIds("hsas_paydetail", payDetails.size());
        // Ids are generated only after filtering, so each remaining row gets exactly one, assigned
        // by position.
        for (int index = 0; index < payDetails.size(); index++) {
            DynamicObject payDetail = payDetails.get(index);
            payDetail.set("id", payDetailIds[index]);
        }

        //7.2 更新 算薪人员 表单 paystatus
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Only persons that still have rows are marked unpaid, so persons refused because of
        // existing details keep their pay status.
        QFilter filter = new QFilter("id", "in", calPersonIds);

        DynamicObject[] calPersons = calPersonHelper.query("paystatus,modifier,modifytime", new QFilter[]{filter});
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("paystatus", PayStateEnum.UNPAY.getCode());
            calPerson.set("modifier", currUserId);
            calPerson.set("modifytime", date);
        }

        // Persons and details are written in one new transaction; a failure marks it for rollback
        // and sets successNum to 0 for the whole batch.
        TXHandle txHandle = TX.requiresNew();
        try {
            calPersonHelper.save(calPersons);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
            helper.save(payDetails);

            // Saved ids reach the cache inside the try, so they are recorded only when neither
            // save threw.
            cacheCreatePayDetailSuccessIds(this.calPayRollTaskId, Arrays.stream(payDetailIds).boxed().collect(Collectors.toList()));

        } catch (Exception e) {
            logger.error("Create PayDetail Error:", e.getMessage());
            txHandle.markRollback();
            this.successNum = 0;
        } finally {
            txHandle.close();
        }
    }

    private Set<Long> queryPayDetailByCalPerson(DynamicObjectCollection payDetails) {

        // Distinct person ids of the rows about to be saved; the same set, reduced, is the return
        // value.
        Set<Long> calPersonIdSet = payDetails.stream().map(data -> data.getLong("calpersonid")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdSet);
        // Abandoned details do not count, so a person whose earlier detail was abandoned can
        // receive a new one.
        filter.and(new QFilter("abandonedstatus", "=", Boolean.FALSE));
        DynamicObject[] payDetailArray = helper.queryOriginalArray("id,calpersonid,salaryfilehis.number", filter.toArray());
        // Without existing details every person passes and no operation log is written.
        if (payDetailArray.length == 0) {
            return calPersonIdSet;
        }

        Map<Long, String> havePayDetailCalPersonMap = new HashMap<>(payDetailArray.length);
        StringBuilder builder = new StringBuilder();
        // The builder puts a comma before each person id, e.g. ",1001,1002", one per existing
        // detail, so a person with two details appears twice; the map keeps one file number per
        // person.
        for (DynamicObject payDetail : payDetailArray) {
            havePayDetailCalPersonMap.put(payDetail.getLong("calpersonid"), payDetail.getString("salaryfilehis.number"));
            builder.append(",");
            builder.append(payDetail.getString("calpersonid"));
        }

        Set<Long> havePayDetailCalPersonSet = havePayDetailCalPersonMap.keySet();
        // 删除这些人员的这些发放明细
        payDetails.removeIf(data -> {
            Long calPersonId = data.getLong("calpersonid");
            return havePayDetailCalPersonSet.contains(calPersonId);
        });

        havePayDetailCalPersonMap.forEach((calPersonId, salaryFileNumber) ->
                errorMsgList.add(String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：已存在有效的发放明细，不可重复生成，请检查后重试。",
                        "CreatePayDetailThread_2", "swc-hscs-business",
                        new Object[0]), salaryFileNumber)));

        // Lowered by distinct persons, not by the number of details found.
        this.successNum = this.successNum - havePayDetailCalPersonSet.size();

        //添加操作日志
        String opKey = CalPersonOperationEnum.OP_CREATEPAY.getOperationKey();
        MultiLangEnumBridge bridge = new MultiLangEnumBridge(
                "已存在有效的发放明细数据，生成发放明细失败，traceid : {0}; calpersonid : {1}。",
                "CreatePayDetailThread_3",
                "swc-hscs-business");
        // One operation log entry for the whole thread records the trace id and the collected
        // person ids.
        SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calperson", opKey, "", bridge, new String[]{RequestContext.get().getTraceId(), builder.toString()});

        // removeAll changes the set in place, leaving only the persons still allowed to receive
        // details.
        calPersonIdSet.removeAll(havePayDetailCalPersonSet);
        return calPersonIdSet;
    }

    /**
     * 调用扩展插件
     *
     * @param event 参数信息
     */
    private void invokeAfterPayDetail(AfterCreatePayDetailEvent event) {

        // 动态实例化发放明细插件
        IPayDetailExtService payDetailExtService = new PayDetailExtService();
        // Wraps the default PayDetailExtService for the afterCreatePayDetail extension point; it
        // runs before checkCalAmount and the save, so whatever the extension does with the event
        // happens before reconciliation.
        String callBackServiceId = "kd.sdk.swc.hscs.business.extpoint.IPayDetailExtService#afterCreatePayDetail";
        HRPluginProxy<IPayDetailExtService> hrPluginProxy = HRPlugInProxyFactory.create(payDetailExtService, IPayDetailExtService.class, callBackServiceId, null);

        // The lambda's return value is unused; the call is made only for its effect.
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.afterCreatePayDetail(event);
            return null;
        });
    }

    /**
     * 重新生成明细数据处理
     *
     * @param payDetails 数据
     */
    private void dealDataResend(DynamicObjectCollection payDetails) {
        logger.info(" insert payDetail begin: {}", System.currentTimeMillis());
        String abandonedRes = ResManager.loadKDString("重新生成明细", "CreatePayDetailThread_0",
                "swc-hscs-business", new Object[0]);

        // An empty collection returns before any existing detail is abandoned, so persons with
        // nothing new keep their earlier details.
        if (payDetails.isEmpty()) {
            return;
        }

        //补全ID
        long[] payDetailIds = DB.genLongIds("hsas_paydetail", payDetails.size());
        for (int index = 0; index < payDetails.size(); index++) {
            DynamicObject payDetail = payDetails.get(index);
            payDetail.set("id", payDetailIds[index]);
        }

        //7.2 更新 算薪人员 表单 信息
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Only persons that still have rows are updated and lose their earlier details.
        QFilter filterCal = new QFilter("id", "in", payDetails.stream().map(obj ->
                obj.getLong("calpersonid")).collect(Collectors.toList()));

        DynamicObject[] calPersons = calPersonHelper.query("modifier,modifytime,paystatus", new QFilter[]{filterCal});
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject calPerson : calPersons) {
            calPerson.set("modifier", currUserId);
            calPerson.set("modifytime", date);
            calPerson.set("paystatus", PayStateEnum.UNPAY.getCode());
        }

        //未作废的数据作废
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Selects the persons' current non-abandoned details and marks them abandoned with the
        // localized reason loaded above.
        QFilter filter = new QFilter("calpersonid", "in", payDetails.stream().map(obj ->
                obj.getLong("calpersonid")).collect(Collectors.toList()));
        filter.and(new QFilter("abandonedstatus", "in", Boolean.FALSE));
        DynamicObject[] payDetailAbandon = helper.query("abandonedstatus,abandonedres", new QFilter[]{filter});
        for (DynamicObject payDetail : payDetailAbandon) {
            payDetail.set("abandonedstatus", Boolean.TRUE);
            payDetail.set("abandonedres", abandonedRes);
        }

        // Abandoning old details, inserting new ones and updating persons share one new
        // transaction that is committed explicitly; on failure all of it rolls back and successNum
        // becomes 0.
        TXHandle txHandle = TX.requiresNew();
        try {
            helper.save(payDetailAbandon);
            helper.save(payDetails);
            calPersonHelper.save(calPersons);
            txHandle.commit();
        } catch (Exception e) {
            logger.error("Resend PayDetail Error:", e.getMessage());
            txHandle.markRollback();
            this.successNum = 0;
        } finally {
            txHandle.close();
            logger.info(" insert payDetail end:{} ", System.currentTimeMillis());
        }
    }

    /**
     * Built with errorMsgList, so the result carries the messages gathered by every stage of call.
     */
    private PayDetailResult getPayDetailResult(int success, int error) {
        return new PayDetailResult(success, error, this.errorMsgList);
    }

    /**
     * Holds everything initData loads; it is passed from one query step to the next and read once
     * by createPayDetailEntity, and its private constructor means only this class creates it.
     */
    static class PayDetailDataBuild {

        /**
         * 算薪人员
         */
        private List<DynamicObject> calPersonList;

        /**
         * 算薪结果ID
         */
        private List<Long> calResultIdList;

        /**
         * 算薪结果
         */
        private Map<Long, List<DynamicObject>> calPersonIdMapCalResult;

        /**
         * 近期发放设置
         */
        private Map<Long, DynamicObject> salaryFileMapPaySetting;

        /**
         * 发放项目
         */
        private Map<Long, Long> payOutItemIdDataRoundIdMap;

        /**
         * 薪酬方案
         */
        private DynamicObject payRollGroupHis;

        /**
         * 发放科目
         */
        private Map<Long, DynamicObject> paySubjectIdMap;

        /**
         * 个人收款卡
         */
        private Map<Long, DynamicObject> perBankCardIdMap;

        private PayDetailDataBuild() {
        }

        public List<DynamicObject> getCalPersonList() {
            return calPersonList;
        }

        public void setCalPersonList(List<DynamicObject> calPersonList) {
            this.calPersonList = calPersonList;
        }

        public Map<Long, List<DynamicObject>> getCalPersonIdMapCalResult() {
            return calPersonIdMapCalResult;
        }

        public void setCalPersonIdMapCalResult(Map<Long, List<DynamicObject>> calPersonIdMapCalResult) {
            this.calPersonIdMapCalResult = calPersonIdMapCalResult;
        }

        public Map<Long, DynamicObject> getSalaryFileMapPaySetting() {
            return salaryFileMapPaySetting;
        }

        public void setSalaryFileMapPaySetting(Map<Long, DynamicObject> salaryFileMapPaySetting) {
            this.salaryFileMapPaySetting = salaryFileMapPaySetting;
        }

        public Map<Long, Long> getPayOutItemIdDataRoundIdMap() {
            return payOutItemIdDataRoundIdMap;
        }

        public void setPayOutItemIdDataRoundIdMap(Map<Long, Long> payOutItemIdDataRoundIdMap) {
            this.payOutItemIdDataRoundIdMap = payOutItemIdDataRoundIdMap;
        }

        public DynamicObject getPayRollGroupHis() {
            return payRollGroupHis;
        }

        public void setPayRollGroupHis(DynamicObject payRollGroupHis) {
            this.payRollGroupHis = payRollGroupHis;
        }

        public Map<Long, DynamicObject> getPaySubjectIdMap() {
            return paySubjectIdMap;
        }

        public void setPaySubjectIdMap(Map<Long, DynamicObject> paySubjectIdMap) {
            this.paySubjectIdMap = paySubjectIdMap;
        }

        public Map<Long, DynamicObject> getPerBankCardIdMap() {
            return perBankCardIdMap;
        }

        public void setPerBankCardIdMap(Map<Long, DynamicObject> perBankCardIdMap) {
            this.perBankCardIdMap = perBankCardIdMap;
        }

        /**
         * Holds only non-zero result ids, so it can be shorter than calPersonList.
         */
        public List<Long> getCalResultIdList() {
            return calResultIdList;
        }

        public void setCalResultIdList(List<Long> calResultIdList) {
            this.calResultIdList = calResultIdList;
        }
    }
}
