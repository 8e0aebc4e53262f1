/*
 * Rolls back the payroll calculation of chosen calculation persons of one task and reports a
 * per-person outcome. syncRollBackCal loads the persons and drops those that fail the mutex or
 * accumulator-order checks. When tax calculation is on, it cancels their tax data through the
 * remote tax service. It then deletes results, accumulators and business data in one transaction,
 * saves the changed persons and detail rows, updates progress and releases mutexes. Person objects
 * are changed in place by many helpers and saved in one update, while calDetailList gathers one
 * detail row per outcome. Related retro batch tasks are rolled back by calling rollBackCal again
 * with retroCal set to true.
 */
package kd.swc.hscs.business.cal.rollback.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hcdm.common.Pair;
import kd.sdk.swc.hscs.business.extpoint.ICalRollBackExtService;
import kd.sdk.swc.hscs.common.events.CalRollBackEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.CalTipsTypeEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.check.AccCheckService;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.insurance.InsuranceHelper;
import kd.swc.hscs.business.cal.result.ResultCheckService;
import kd.swc.hscs.business.cal.rollback.CalRollBackExtServiceImpl;
import kd.swc.hscs.business.cal.service.BizDataService;
import kd.swc.hscs.business.cal.service.RetroService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.cal.utils.SalaryCalMutexUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * An instance keeps the counts of its last non-retro rollback in the successCount and failCount
 * fields, so the getters reflect the most recent syncRollBackCal call made on that same instance.
 */
public class RollBackCalFilterService {
	private static final Log LOGGER = LogFactory.getLog(RollBackCalFilterService.class);
	/**
	 * Per-entry status value in the tax service response; when an entry succeeds with this status
	 * and carries a non-empty message, the message is kept as a warning tip instead of being
	 * dropped.
	 */
	private static final Integer TAX_CAL_STATUS_CAL_NO_SEQ = 250;

    /**
     * Tip type code stored on hsas_caltipmessage for the tax warnings collected with
     * TAX_CAL_STATUS_CAL_NO_SEQ.
     */
    private static final String CAL_TIP_MESSAGE_TYPE_CAL_NO_SEQ = "2";


	/**
	 * cancelFailType markers for handleExceptionData: only CAL_ROLL_BACK_FAILED, or a stopcal
	 * cancel, also moves the person's calstatus to CANCELCAL_ERROR; a tax failure on an ordinary
	 * cancel leaves calstatus unchanged.
	 */
	private static final String TAX_ROLL_BACK_FAILED = "1";
	private static final String CAL_ROLL_BACK_FAILED = "2";
	public static final String USER_ID = "userId";
	public static final String CAL_RECORD_ID = "calRecordId";

	/**
	 * Written only at the end of a non-retro syncRollBackCal; retro rollbacks leave these values
	 * untouched.
	 */
	private int successCount;
	private int failCount;

	/**
	 * Same rollback as syncRollBackCal, but the per-person result list is discarded;
	 * doRollBackRetroTask relies on this entry point.
	 */
	public void rollBackCal(DynamicObject calTask, List<Long> calPersonIdList, Long calRecordId, String cancelType,
							String stopOperateKey, boolean retroCal){
		syncRollBackCal(calTask, calPersonIdList, calRecordId, cancelType, stopOperateKey,retroCal);
	}

	/**
	 * 回滚薪资核算
	 *
	 * @param calTask
	 * @param calPersonIdList
	 * @param calRecordId
	 * @param cancelType
	 * @param stopOperateKey
     * @param retroCal
	 * @return 回滚执行结果<br>
	 *         success 表示是否回滚成功<br>
	 *         message 表示回滚失败原因<br>
	 */
	public List<Map<String, Object>> syncRollBackCal(DynamicObject calTask, List<Long> calPersonIdList,
			Long calRecordId, String cancelType, String stopOperateKey,boolean retroCal) {
		Long calTaskId = calTask.getLong("id");
		String logCommonInfo = ",calTaskId = " + calTaskId + ",calRecordId = " + calRecordId;
		LOGGER.info("rollBackCal begin {}", logCommonInfo);
		// Only rows that belong to this task and appear in the id list are loaded, so ids from
		// other tasks or unknown ids silently drop out here.
		DynamicObject[] allCalPersonArr = getCalPersonArr(calTaskId, calPersonIdList);
		// Every loaded person stays in this map whatever happens later, and this map is what gets
		// saved at the end, so any status change made on these objects by the helpers is
		// persisted.
		Map<Long, DynamicObject> orginalCalPersonMap = Arrays.asList(allCalPersonArr).stream()
				.collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
		// Requested ids that were not loaded count as failures but get no detail row; for example
		// 10 requested and 8 loaded gives a starting failCount of 2.
		int failCount = calPersonIdList.size() - allCalPersonArr.length;
		LOGGER.info("exist {} calperson is not in task", failCount);

		List<Long> personIndexIdList = new ArrayList<>(orginalCalPersonMap.size());

		DynamicObjectCollection calDetailList = new DynamicObjectCollection();

		//回滚前需要对任务和人员互斥校验
		if (!"stopcal".equals(cancelType) && !retroCal) {
			// Persons blocked by the mutex check are removed from the array and get a CHECK_FAIL
			// detail row in calDetailList.
			allCalPersonArr = checkAndAddSalaryCalMutex(allCalPersonArr, calTaskId, calDetailList,calRecordId);
		}

		//记录回滚后需要 删除的  人员任务互斥
		collectPersonIndexId(allCalPersonArr, personIndexIdList);
		// Filled by the accumulator check with accumulator names per calculation person id; these
		// names later become order-warning tips.
		Map<Long,Set<String>> accCheckTipsMap = new HashMap<>(calPersonIdList.size());
		//校验累计器顺序
		AccCheckService checkService = new AccCheckService(calTaskId,calRecordId);
		// The accumulator-order check can remove more persons and append their failure details to
		// calDetailList.
		allCalPersonArr = checkService.checkAccForCancelCal(allCalPersonArr,calDetailList,accCheckTipsMap);

		// At this point calDetailList holds only the check failures, so its size is added; for
		// example 2 missing persons plus 3 check failures gives 5.
		failCount += calDetailList.size();

		// 对于校验不通过的人员需要回滚 计算状态
		if ("stopcal".equals(cancelType)) {
			// For stop-cal, persons removed by the checks get their in-progress calstatus rolled
			// back from the cached old status, since they will not reach the data deletion.
			resetCheckFailDataCalStatusForStop(orginalCalPersonMap, allCalPersonArr, calRecordId);
		}

		StringBuilder failedCountSb = new StringBuilder("the first step failed count is: ");
		failedCountSb.append(failCount);

        //记录回滚后需要 提示的信息
        Map<Long,Pair<String,String>> calPersonAndWarnMsgMap = Maps.newLinkedHashMapWithExpectedSize(allCalPersonArr.length);

        //回滚个税
		DynamicObject[] validCalPersonArr;
        // The tax data is cancelled only when tax calculation is enabled for the task and this is
        // not a retro rollback; otherwise every remaining person goes straight to data deletion.
        boolean openTaxCal=TaxCalServiceHelper.getTaxCalEnableStatusByTask(calTask);
		if (openTaxCal&&!retroCal) {
			if (allCalPersonArr.length > 0) {
				List<DynamicObject> rollBackCalPersonList = new ArrayList<>(allCalPersonArr.length);
				// Persons whose tax rollback succeeded are put into rollBackCalPersonList; the
				// others already have failure details added.
				rollBackCalPersonFromTax(allCalPersonArr, calTask, rollBackCalPersonList, calDetailList, calRecordId,
						cancelType,calPersonAndWarnMsgMap);
				validCalPersonArr = rollBackCalPersonList.toArray(new DynamicObject[0]);
				// The difference counts tax failures; for example 7 persons sent and 5 returned as
				// rolled back adds 2.
				failedCountSb.append(", the tax failed count is ").append(allCalPersonArr.length - rollBackCalPersonList.size());
				failCount += allCalPersonArr.length - rollBackCalPersonList.size();
			} else {
				validCalPersonArr = allCalPersonArr;
			}
		} else {
			validCalPersonArr = allCalPersonArr;
		}

		// Deletes the calculation data in one transaction; on success it also appends a success
		// detail for each person and resets their statuses in memory.
		RollbackDeleteDataResult result = deleteRelateDataRollback(validCalPersonArr, calTask, calRecordId,
				calDetailList, cancelType,retroCal,calPersonAndWarnMsgMap,accCheckTipsMap);
		// The deletion result is all-or-nothing, so either every valid person succeeded or every
		// one failed.
		int successCount = result.getSuccessPersons().length;
		failCount += result.getFailPersons().length;

		// 需要更新状态为回滚失败的人员计算状态
		Set<Long> successIdSet = Arrays.stream(result.getSuccessPersons()).map(obj -> obj.getLong("id"))
				.collect(Collectors.toSet());
		recoverCalStatus(orginalCalPersonMap, successIdSet, calRecordId);
		// 更新核算状态
		try {
			// A single update persists every loaded person, including status changes made on
			// failure paths and the reset done after a successful deletion.
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
			DynamicObject[] updateArr = new DynamicObject[orginalCalPersonMap.size()];
			orginalCalPersonMap.values().toArray(updateArr);
			helper.update(updateArr);

			boolean isRetroTask = calTask.getBoolean("isretrotask");
			String taskType = calTask.getString("tasktype");

			//非补发补扣任务时，检查并更新回滚成功人员的计算时效记录
			if (!isRetroTask && SWCStringUtils.equals("0", taskType)) {
				RetroService retroCalService = new RetroService();
				retroCalService.checkAndUpdateCalTimeRecord(successIdSet, calRecordId, "2");
			}
		} catch (Exception ex) {
			LOGGER.error("{}, update cal status and tax status of all cal persons failed.", logCommonInfo, ex);
			// 更新失败，将所有成功的人设置为失败
			successCount = 0;
			failCount = calPersonIdList.size();
			calDetailList.clear();
			handleExceptionData(orginalCalPersonMap, ex.getMessage(), calDetailList, calRecordId, CAL_ROLL_BACK_FAILED, cancelType);
		}

		failedCountSb.append(", the sum failed count is ").append(failCount);
		LOGGER.info(logCommonInfo + ", begin to update cal record , and the success count is " + successCount
				+ ", " + failedCountSb);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
		// 终止薪资核算并回滚，需要将终止薪资核算的记录删除
		if ("stopcal".equals(cancelType)) {
			QFilter filter = new QFilter("record", "=", calRecordId);
			filter.and("calpersonid", "in", calPersonIdList);
            helper.deleteByFilter(new QFilter[] {filter});
        }
		// 保存日志
		DynamicObject[] allCalDetailArr = new DynamicObject[calDetailList.size()];
		calDetailList.toArray(allCalDetailArr);
		helper.save(allCalDetailArr);
		// Retro rollbacks started from doRollBackRetroTask skip progress updates, count fields,
		// the tax lock release and mutex removal.
		if (!retroCal) {
			// updateProgress receives this batch's counts and reports whether the whole record has
			// now finished.
			boolean isFinish = TaxPushHelper.updateProgress(calTaskId, calRecordId, successCount, failCount, cancelType,
					stopOperateKey);
			this.successCount = successCount;
			this.failCount = failCount;

			// 如果所有人员回滚完成，那么需要释放业务锁
			if (isFinish && openTaxCal) {
				// The release key uses the record id followed by "cancelcal", the same operateKey
				// that rollBackTaxData sends to the tax service.
				CalOperationHelper.invokeTaxReleaseOpResource(calRecordId + "cancelcal",
						String.valueOf(calTask.getLong("country.id")), "cancel");
			}

			// 批量解除薪资核算互斥
			CalUtils.deleteSalaryCalMutexData(personIndexIdList, calTaskId);
		}

		// Holds one entry per detail row, including check failures; requested ids that were never
		// loaded have no entry.
		List<Map<String, Object>> resultList = collectResult(calDetailList);

		// 扩展回滚
		try {
			LOGGER.info("start invodeCalRollRack");
			CalRollBackEvent event = new CalRollBackEvent(calTaskId, calPersonIdList, calRecordId, cancelType);
			invokeCalRollBack(event);
			LOGGER.info("finish invodeCalRollRack");
		} catch (Exception exception) {
			LOGGER.error("invokeCalRollBack_error", exception);
		}
		LOGGER.info("rollBackCal end {}", logCommonInfo);

		TransCaltableCommonHelper.addTransTask(calTaskId, "cal");

		return resultList;
	}

    /**
     * At most two tips are built per person: a tax warning from calPersonAndWarnMsgMap and an
     * accumulator-order tip. Only persons in calPersonMap, the deletion batch, are visited. For
     * example, accCheckTipsMap {5:{A,B}} produces one tip for person 5 whose message lists A and B
     * joined with the listed separator.
     */
    private void saveCalPersonAndWarnMsgMap(Long calTaskId,Long calRecordId, Map<Long,Pair<String,String>> calPersonAndWarnMsgMap,Map<Long,Set<String>>
            accCheckTipsMap,Map<Long,DynamicObject> calPersonMap){
        // When there are no tax warnings and no accumulator tips, the method returns without any
        // database access.
        if(MapUtils.isEmpty(calPersonAndWarnMsgMap)&&MapUtils.isEmpty(accCheckTipsMap)){
            return;
        }
        // The {0} placeholder is filled below by MessageFormat with the joined accumulator names.
        String accTipMsg = ResManager.loadKDString("累加器【{0}】在薪资计算回滚未按照“先计算后回滚”的顺序执行，会导致累计数据错误，请注意检查。",
                "RollBackCalFilterHelper_2", "swc-hscs-business", new Object[0]);
        List<DynamicObject> tipMsgDynList =Lists.newArrayListWithExpectedSize(calPersonAndWarnMsgMap.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltipmessage");
        MainEntityType calTipsType = EntityMetadataCache.getDataEntityType("hsas_caltipmessage");
        Pair<String,String> typeAndMsg = null;
        Set<String> accNameSet = null;
        for(Map.Entry<Long,DynamicObject> entry:calPersonMap.entrySet()){
            typeAndMsg = calPersonAndWarnMsgMap.get(entry.getKey());
            if(typeAndMsg!=null){
                tipMsgDynList.add(createCalTipObj(entry.getValue(), calTipsType,calRecordId,calTaskId,typeAndMsg.getValue(),typeAndMsg.getKey()));
            }
            accNameSet =accCheckTipsMap.get(entry.getKey());
            if(accNameSet!=null&&!accNameSet.isEmpty()){
                tipMsgDynList.add(createCalTipObj(entry.getValue(), calTipsType,calRecordId,calTaskId
                        ,MessageFormat.format(accTipMsg, SWCListUtils.join(accNameSet,"、")),CalTipsTypeEnum.ACCORDER_CANCELCAL.getCode()));
            }
        }
        helper.save(tipMsgDynList.toArray(new DynamicObject[0]));
    }


    /**
     * Builds an unsaved tip row for the person and stamps the current user and time as creator and
     * modifier; the caller saves all tips in one batch.
     */
    private DynamicObject createCalTipObj(DynamicObject calPerson,MainEntityType calTipsType, Long calRecordId, Long calTaskId,String msg,String type){
         DynamicObject calTipMessageObj = (DynamicObject) calTipsType.createInstance();
         calTipMessageObj.set("caltask",calTaskId);
         calTipMessageObj.set("record", calRecordId);
         calTipMessageObj.set("type", type);
         calTipMessageObj.set("calpersonid",calPerson.getLong("id"));
         calTipMessageObj.set("salaryfile",calPerson.getLong("salaryfile.id"));
         calTipMessageObj.set("message", msg);
         calTipMessageObj.set("creator", RequestContext.get().getCurrUserId());
         calTipMessageObj.set("createtime", new Date());
         calTipMessageObj.set("modifier", RequestContext.get().getCurrUserId());
         calTipMessageObj.set("modifytime", new Date());
         return calTipMessageObj;
    }

	/**
	 * A detail counts as failed only when its calstatus equals CalStatusEnum.FAIL, and failmsg
	 * then becomes the message; any other status is reported as success with an empty message.
	 */
	private List<Map<String, Object>> collectResult(DynamicObjectCollection calDetailList) {
		List<Map<String, Object>> result = new ArrayList<>(calDetailList.size());
		Map<String, Object> personResult = null;
		for (DynamicObject obj : calDetailList) {
			personResult = new HashMap<>(4);
			personResult.put("calPersonId", obj.getLong("calpersonid"));
			if (SWCStringUtils.equals(CalStatusEnum.FAIL.getCode(), obj.getString("calstatus"))) {
				personResult.put("success", false);
				personResult.put("message", obj.getString("failmsg"));
			} else {
				personResult.put("success", true);
				personResult.put("message", "");
			}
			result.add(personResult);
		}
		return result;
	}

	/**
	 * The checks only remove persons, so equal sizes mean nobody failed and nothing needs
	 * restoring; otherwise only persons missing from checkPassCalPersonArr are reset.
	 */
	private void resetCheckFailDataCalStatusForStop(Map<Long, DynamicObject> orginalCalPersonMap,
			DynamicObject[] checkPassCalPersonArr, Long calRecordId) {
		if (orginalCalPersonMap.size() == checkPassCalPersonArr.length) {
			return;
		}
		Set<Long> calPersonIdSet = Arrays.asList(checkPassCalPersonArr).stream().map(obj -> obj.getLong("id"))
				.collect(Collectors.toSet());
		// Old statuses are read from the per-record cache "SWC_CAL_<recordId>" under
		// "oldCalStatusMap", keyed by the person id as a string; a missing map acts as empty.
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
		@SuppressWarnings("unchecked")
		Map<String, String> oldCalStatusMap = (Map<String, String>) appCache.get("oldCalStatusMap", Map.class);
		if (oldCalStatusMap == null) {
			oldCalStatusMap = new HashMap<>(0);
		}
		String oldCalStatus = null;
		for (Map.Entry<Long, DynamicObject> entry : orginalCalPersonMap.entrySet()) {
			if (calPersonIdSet.contains(entry.getKey())) {
				continue;
			}
			oldCalStatus = oldCalStatusMap.get(String.valueOf(entry.getKey()));
			setCalStatus(entry.getValue(), oldCalStatus);
		}
	}

	/**
	 * Only the three in-progress states are changed: each goes back to the cached old status, or
	 * to its matching error state when no old status is cached. For example, CALING with no cached
	 * value becomes PRECAL_ERROR. Persons in any other state keep it.
	 */
	private void setCalStatus(DynamicObject person, String oldCalStatus) {
		String calStatus = person.getString("calstatus");
		if (CalStateEnum.CALING.getCode().equals(calStatus)) {
			if (SWCStringUtils.isEmpty(oldCalStatus)) {
				// 说明在核算第一步就失败了
				person.set("calstatus", CalStateEnum.PRECAL_ERROR.getCode());
			} else {
				person.set("calstatus", oldCalStatus);
			}
		} else if (CalStateEnum.PRECAL_CALED.getCode().equals(calStatus)) {
			if (SWCStringUtils.isEmpty(oldCalStatus)) {
				// 说明在税引擎回写结果第一步就失败了
				person.set("calstatus", CalStateEnum.PUSHTAX_ERROR.getCode());
			} else {
				person.set("calstatus", oldCalStatus);
			}
		} else if (CalStateEnum.TAX_CALED.getCode().equals(calStatus)) {
			if (SWCStringUtils.isEmpty(oldCalStatus)) {
				// 说明在核算后操作第一步就失败了
				person.set("calstatus", CalStateEnum.AFTERCAL_ERROR.getCode());
			} else {
				person.set("calstatus", oldCalStatus);
			}
		}
	}

	/**
	 * Reads personhrv.personindexid from each person; null or empty input adds nothing.
	 */
	private void collectPersonIndexId(DynamicObject[] allCalPersonArr, List<Long> personIndexIdList) {
		if (allCalPersonArr == null || allCalPersonArr.length == 0) {
			return;
		}
		for (DynamicObject obj : allCalPersonArr) {
			personIndexIdList.add(obj.getLong("personhrv.personindexid"));
		}

	}

	// 校验并添加薪资核算互斥数据，返回可以继续回滚的人员
	private DynamicObject[] checkAndAddSalaryCalMutex(DynamicObject[] allCalPersonArr, Long calTaskId,
			DynamicObjectCollection calDetailList,Long calRecordId) {
		if (allCalPersonArr == null || allCalPersonArr.length == 0) {
			return new DynamicObject[0];
		}
		// 键值是核算人员id,value是错误信息
		Map<Long, String> errorMap = new HashMap<>(16);
		Map<Long, DynamicObject> calPersonMap = Arrays.asList(allCalPersonArr).stream()
				.collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
		// 返回的键值是人员的personIndexId
		Map<Long, DynamicObject> personIndexMap = SalaryCalMutexUtils.checkRepeatAndBuildMap(allCalPersonArr, errorMap, "2");
		// 先判断一下是否还有人存在同时正在核算
		List<DynamicObject> existDataList = new ArrayList<>(10);
		// Can add conflicts to errorMap and collects into existDataList persons that are kept
		// alongside personIndexMap in the returned array.
		SalaryCalMutexUtils.checkPersonHrIsCaling(personIndexMap, errorMap, "2", calTaskId, existDataList);
		// When nobody is left in either collection, the errors are recorded and no mutex data is
		// added.
		if (personIndexMap.size() == 0 && existDataList.size() == 0) {
			handleErrorData(errorMap, calDetailList, calRecordId, calPersonMap);
			return new DynamicObject[0];
		}
		// 添加薪资核算互斥数据
		SalaryCalMutexUtils.addSalaryCalMutexData(personIndexMap, errorMap, "2", calTaskId,
				existDataList);
		// 记录下错误信息
		handleErrorData(errorMap, calDetailList, calRecordId, calPersonMap);
		// The persons that may continue are the existDataList entries followed by the remaining
		// personIndexMap values.
		existDataList.addAll(personIndexMap.values());

		DynamicObject[] calPersonArr = new DynamicObject[existDataList.size()];
		existDataList.toArray(calPersonArr);
		return calPersonArr;
	}

	// 将异常数据记录到核算明细
	private void handleErrorData(Map<Long, String> errorMap, DynamicObjectCollection calDetailList, Long calRecordId,
			Map<Long, DynamicObject> calPersonMap) {
		if (errorMap.size() == 0) {
			return;
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
		for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
			DynamicObject calPerson = calPersonMap.get(entry.getKey());
			calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, entry.getValue(), calRecordId,
					FailureTypeEnum.CHECK_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
		}

	}

	/**
	 * Persons outside successIdSet get their status from the cache key
	 * RECOVER_CALSTATUS_<recordId>, keyed by the string id. Persons with no cached entry keep
	 * their current status, for example CANCELCAL_ERROR already set by handleExceptionData.
	 */
	private void recoverCalStatus(Map<Long, DynamicObject> calPersonMap, Set<Long> successIdSet, Long calRecordId) {
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
		@SuppressWarnings("unchecked")
		Map<String, String> calPersonStatusMap = (Map<String, String>) appCache
				.get(String.format(Locale.ROOT, "RECOVER_CALSTATUS_%s", calRecordId), Map.class);
		if (calPersonStatusMap == null) {
			LOGGER.info("calPersonStatusMap is null");
			calPersonStatusMap = new HashMap<>(0);
		}
		String calStatus = null;
		for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
			if (successIdSet.contains(entry.getKey())) {
				continue;
			}
			calStatus = calPersonStatusMap.get(String.valueOf(entry.getKey()));
			if (SWCStringUtils.isNotEmpty(calStatus)) {
				entry.getValue().set("calstatus", calStatus);
				entry.getValue().set("modifytime", new Date());
				entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
			}
		}
	}

	/**
	 * This overload passes empty tip maps, so no tips are saved for its callers.
	 */
	@SuppressWarnings("unchecked")
    /**
     * 回滚核算相关数据
     */
	public RollbackDeleteDataResult deleteRelateDataRollback(DynamicObject[] calPersonArr, DynamicObject calTask,
			Long calRecordId, DynamicObjectCollection calDetailList, String cancelType,boolean retroCal) {

		return deleteRelateDataRollback(calPersonArr, calTask, calRecordId, calDetailList, cancelType,retroCal,new HashMap(0),new HashMap(0));

	}

    /**
     * 回滚核算相关数据，并保存回滚提示信息
     */
    public RollbackDeleteDataResult deleteRelateDataRollback(DynamicObject[] calPersonArr, DynamicObject calTask,
                                                             Long calRecordId, DynamicObjectCollection calDetailList, String cancelType,boolean retroCal,
                                                             Map<Long, Pair<String, String>> calPersonAndWarnMsgMap, Map<Long,Set<String>> accCheckTipsMap){
        // With no persons, empty result arrays are returned and the check-data cleanup at the end
        // is skipped.
        RollbackDeleteDataResult result = new RollbackDeleteDataResult();
        if(calPersonArr==null||calPersonArr.length==0){
            result.setFailPersons(new DynamicObject[0]);
            result.setSuccessPersons(new DynamicObject[0]);
            return result;
        }
        Long calTaskId = calTask.getLong("id");
        String logCommonInfo = "calRecordId = "+ calRecordId;
        List<Long> calPersonIdList = new ArrayList<>(calPersonArr.length);
        List<Long> calResultIdList = new ArrayList<>(calPersonArr.length);
        List<Long> salaryFileIdList = new ArrayList<>(calPersonArr.length);
        Map<Long,DynamicObject> calPersonMap = new HashMap<>(calPersonArr.length);
        for(DynamicObject obj : calPersonArr){
            calPersonIdList.add(obj.getLong("id"));
            calResultIdList.add(obj.getLong("calresultid"));
            salaryFileIdList.add(obj.getLong("salaryfile.id"));
            calPersonMap.put(obj.getLong("id"), obj);
        }

        boolean rollBackSuccessfully = true;
        // Every delete below runs under this transaction handle; any exception marks it for
        // rollback, so the deletions either all stay or are all undone.
        TXHandle txHandle = TX.required();
        try {
            LOGGER.info("{},rollback data db begin",logCommonInfo);

            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
            //删除计算核算结果主表
            QFilter filter = new QFilter("id","in",calResultIdList); //核算结果主表
            filter.and("caltask","=",calTaskId);    //核算任务
            helper.deleteByFilter(filter.toArray());

            //回滚累加器
            CalOperationHelper.deleteAccData(calPersonIdList, calTask.getDate("exratedate"),
                    calTask.getLong("payrollgroupv.exratetable.id"), calTaskId,retroCal);

            //清除计算取数数据
            Date payRollDate = calTask.getDate("payrolldate");
            BizDataService bizDataService = new BizDataService();
            bizDataService.deleteBizDataRel(calTaskId,calPersonIdList,payRollDate, calTask);
            bizDataService.deleteAttBizDataRel(calTaskId,calPersonIdList);

            //清除人员薪资记录
            QFilter qFilter = new QFilter("caltask", "=", calTaskId);
            qFilter.and("salaryfile", "in", salaryFileIdList);
            SWCDataServiceHelper salaryResultHelper = new SWCDataServiceHelper("hsas_salaryresult");
            salaryResultHelper.deleteByFilter(new QFilter[] {qFilter});

            //清除保险信息
            InsuranceHelper.rollbackInsuranceData(calPersonIdList, calTask.getDate("payrolldate"));
            // Success is recorded before the retro step because any error in that step is caught
            // and logged and does not fail the rollback.
            result.setSuccessPersons(calPersonArr);
            result.setFailPersons(new DynamicObject[0]);

            try {
                LOGGER.info("retroCal :{}",retroCal);
                // Retro batches are rolled back only on non-retro calls; doRollBackRetroTask calls
                // back with retroCal set to true, which stops further recursion.
                if (!retroCal){
                    rollbackRetroTask(calRecordId,calTaskId,calPersonIdList,salaryFileIdList);
                }
            } catch (Exception exception) {
                LOGGER.error("deletePersonRetroResult error",exception);
            }

            //保存回滚提示信息（个税警告、累加器顺序错误）
            saveCalPersonAndWarnMsgMap(calTaskId,calRecordId,calPersonAndWarnMsgMap,accCheckTipsMap,calPersonMap);

            LOGGER.info("{},rollback data db end",logCommonInfo);
        } catch (Exception exception) {
            LOGGER.error("deleteRelateDataRollback error.", exception);
            txHandle.markRollback();
            rollBackSuccessfully = false;
            result.setSuccessPersons(new DynamicObject[0]);
            result.setFailPersons(calPersonArr);

            // The stored message is the generic text followed by at most the first 900 characters
            // of the exception message; a null message is appended as the text null by string
            // concatenation.
            String common_errMsg = ResManager.loadKDString("内部处理失败，请联系管理员。", "RollBackCalFilterHelper_0", "swc-hscs-business", new Object[0]);
            // 限制错误信息长度
            String errMsg = exception.getMessage();
            if (exception.getMessage() != null && exception.getMessage().length() > 900) {
                errMsg = exception.getMessage().substring(0, 900);
            }
            handleExceptionData(calPersonMap, common_errMsg + errMsg, calDetailList, calRecordId,
                    CAL_ROLL_BACK_FAILED, cancelType);
            LOGGER.error("{}, failed to roll back cal table, acc or biz data.", logCommonInfo);
        } finally {
            // The handle is closed first. Success details and status resets are then applied only
            // after a full success, and only to the in-memory objects, which the caller persists.
            txHandle.close();
            if (rollBackSuccessfully) {
                MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
                for (DynamicObject obj : calPersonArr) {
                    // SUCCESS is passed here; collectResult reports every detail whose status
                    // is not FAIL as a success.
                    calDetailList.add(TaxPushHelper.createCalDetail(type, obj, null, calRecordId, null,
                            CalStatusEnum.SUCCESS.getCode()));
                    // 回滚成功后重置个税状态和计算状态
                    obj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
                    obj.set("pushtime", null);
                    obj.set("pulltime", null);
                    obj.set("calresultid", null);
                    obj.set("calstatus", CalStateEnum.UNCAL.getCode());
                    obj.set("modifytime", new Date());
                    obj.set("modifier", RequestContext.get().getCurrUserId());
                    obj.set("retrocal", "0");// 回滚时设置为0，代表还未进行回溯计算
                }
            }
        }
        //删除核算校验结果 和 校验人员数
        ResultCheckService resultCheckService= new ResultCheckService();
        // Runs after both success and failure, for every person of the batch.
        resultCheckService.deleteCheckDataAndReCount(calPersonIdList,null,calTask.getLong("id"));
        return result;
    }

	/**
	 * 回滚并刷新补发补扣批任务
	 *
	 * @param calRecordId
	 * @param calTaskId
	 * @param personIdList
	 */
	public void rollbackRetroTask(Long calRecordId, Long calTaskId, List<Long> personIdList, List<Long> salaryFileIdList) {
        // The steps run in order: load the retro batches and their persons, roll back each batch,
        // clear retrocal on the current persons, return events to unreferenced, then remove record
        // references.
        LOGGER.info("doRollbackRetroTask taskId:{}", calTaskId);

		//获取当前任务关联的补发补扣批任务以及人员集合
		Map<Long, List<Long>> retroTaskPersonMap = assembleRetroTaskPersonMap(calTaskId, salaryFileIdList);

		//回滚补发补扣批任务
		doRollBackRetroTask(retroTaskPersonMap);

		//更新当前计算任务上面人员的回溯计算标识
		updateCurPersonRetroCal(personIdList);

		//事件设置为未参与
		updateRetroEventUnRefed(calTaskId,salaryFileIdList);


        //删除补发补扣记录参与表关联数据
        cleanRetroRecordRef(calRecordId);
	}

    /**
     * Only reference rows of this record whose retrorecord id is 0 are deleted; rows linked to an
     * actual retro record are kept.
     */
    private void cleanRetroRecordRef(Long calRecordId) {
        LOGGER.info("cleanRetroRecordRef calRecordId:{}",calRecordId);
        SWCDataServiceHelper recordRefHelper = new SWCDataServiceHelper("hsas_retrorecordref");
        QFilter recordRefFilter = new QFilter("calrecord.id", "=", calRecordId);
        DynamicObject[] recordRefObjs = recordRefHelper.query("id,retrorecord.id",
                recordRefFilter.toArray());
        if (recordRefObjs==null||recordRefObjs.length==0){return;}
        List<Long> deleteIdList = Arrays.stream(recordRefObjs).filter(single -> single.getLong("retrorecord.id") == 0L)
                .map(recordRef -> recordRef.getLong("id")).collect(Collectors.toList());
        recordRefHelper.delete(deleteIdList.toArray());
    }

    /**
     * Each retro batch task gets a fresh record id and a retro-mode rollBackCal, which skips
     * mutex, tax and progress handling. Its retro results are then deleted and its persons reset
     * in a separate transaction. A failure there is rolled back and logged for that task only, and
     * the loop goes on.
     */
    public void doRollBackRetroTask(Map<Long, List<Long>> retroTaskPersonMap){
        LOGGER.info("doRollBackRetroTask_retroTaskPersonMap:{}", JSONObject.toJSONString(retroTaskPersonMap));

        Map<Long, DynamicObject> taskMap = assembleRetroTaskMap(retroTaskPersonMap.keySet());
        for (Map.Entry<Long, List<Long>> taskPerson : retroTaskPersonMap.entrySet()) {
            Long taskId = taskPerson.getKey();
            List<Long> retroPersonIdList = taskPerson.getValue();
            //创建计算记录ID
            Long recordId = DB.genLongId("t_hsas_calrecord");

            // The task object carries only the fields queried in assembleRetroTaskMap, which are
            // the ones the retro-mode rollback reads.
            DynamicObject taskObj = taskMap.get(taskId);
            //调用常规回滚,自动生成计算记录
            rollBackCal(taskObj, retroPersonIdList, recordId, "cancelcal", null, true);

            TXHandle txHandle = TX.required();
            try {
                LOGGER.info("deleteRetroResult");
                deleteRetroResult(retroPersonIdList);
                //人员状态更新为待核算
                updateRetroPersonStatus(retroPersonIdList);
                txHandle.commit();
            } catch (Exception exception) {
                LOGGER.error("doRollBackRetroTask error", exception);
                txHandle.markRollback();
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * Collects the event ids from the multi-select field of the matching reference rows, deletes
     * those rows and sets refstatus to "1" on the events. It stops early when no reference rows or
     * no events are found.
     */
    private void updateRetroEventUnRefed(Long calTaskId, List<Long> rollbackFileIdList) {
        SWCDataServiceHelper refHelper = new SWCDataServiceHelper("hsas_eventtaskref");
        QFilter refFilter = new QFilter("curtask.id", "=", calTaskId);
        refFilter.and("salaryfile.id", "in", rollbackFileIdList);
        DynamicObject[] taskEventRefObjs = refHelper.query("id,curtask.id,mulretroevent,mulretroevent.basedata",
                new QFilter[] {refFilter});
        if (taskEventRefObjs==null||taskEventRefObjs.length==0){return;}
        List<Long> refRetroEventIdList=new ArrayList<>(10);
        for (DynamicObject taskEventRefObj : taskEventRefObjs) {
            DynamicObjectCollection mulRetroEventObjs = taskEventRefObj.getDynamicObjectCollection("mulretroevent");
            for (DynamicObject obj : mulRetroEventObjs) {
                // Each multi-select entry holds the referenced base data object under fbasedataid,
                // and its primary key is the event id.
                refRetroEventIdList.add((Long)obj.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        refHelper.deleteByFilter(new QFilter[] {refFilter});
        SWCDataServiceHelper eventHelper = new SWCDataServiceHelper("hsas_retroevent");
        DynamicObject[] eventObjs = eventHelper.query(refRetroEventIdList.toArray());
        if (eventObjs==null||eventObjs.length==0){return;}
        for (DynamicObject eventObj : eventObjs) {
            eventObj.set("refstatus", "1");
        }
        eventHelper.update(eventObjs);
    }

    /**
     * Loads the persons by id, sets retrocal to "0" and writes them back in one update.
     */
    public void updateCurPersonRetroCal(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] calPersonArr = helper.loadDynamicObjectArray(filter.toArray());
        for (DynamicObject person : calPersonArr) {
            //设置未回溯计算
            person.set("retrocal", "0");
        }
        helper.update(calPersonArr);
    }

    /**
     * Retro results are matched on retropersonid, that is, the retro task's calculation person
     * ids.
     */
    private void deleteRetroResult(List<Long> personIdList) {
		SWCDataServiceHelper retroResultHelper = new SWCDataServiceHelper("hsas_retroresult");
		QFilter filter = new QFilter("retropersonid", "in", personIdList);
		retroResultHelper.deleteByFilter(filter.toArray());
	}

	/**
	 * Only id, calstatus and calresultid are queried and updated, with the result id reset to 0.
	 */
	private void updateRetroPersonStatus(List<Long> personIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("id", "in", personIdList);
		DynamicObject[] calPersonArr = helper.query("id,calstatus,calresultid", filter.toArray());
		for (DynamicObject person : calPersonArr) {
			person.set("calstatus", CalStateEnum.UNCAL.getCode());
			person.set("calresultid", 0L);
		}
		helper.update(calPersonArr);
	}

	private Map<Long,DynamicObject> assembleRetroTaskMap(Set<Long> retroTaskIdSet) {
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter taskFilter = new QFilter("id", "in", retroTaskIdSet);
		DynamicObjectCollection taskObjs = taskHelper.queryOriginalCollection("id,exratedate,payrollgroupv.exratetable.id,payrolldate,calrulev.opentaxcal,isretrotask,tasktype",
                new QFilter[] {taskFilter});
        return taskObjs.stream().collect(Collectors.toMap(taskObj -> taskObj.getLong("id"), Function.identity()));
    }

	/**
	 * First finds the retro batch tasks referenced by the current task, then their calculation
	 * persons that share the given salary files, grouped by task. For example, persons 11 and 12
	 * in task 1 and person 21 in task 2 give {1:[11,12], 2:[21]}. An empty map is returned when
	 * either step finds nothing.
	 */
	private Map<Long, List<Long>> assembleRetroTaskPersonMap(Long calTaskId, List<Long> salaryFileIdList) {
		//根据当前计算任务获取关联的补发补扣批任务
		SWCDataServiceHelper retroTaskRefHelper = new SWCDataServiceHelper("hsas_retrotaskref");
		QFilter taskRefFilter = new QFilter("curtask.id", "=", calTaskId);
		DynamicObjectCollection retroTaskRefObjs = retroTaskRefHelper.queryOriginalCollection("retrotask.id",
				new QFilter[] {taskRefFilter});
		if (SWCListUtils.isEmpty(retroTaskRefObjs)) {
			return new HashMap<>(0);
		}
		List<Long> retroTaskIdList = retroTaskRefObjs.stream().map(refObj -> refObj.getLong("retrotask.id"))
				.collect(Collectors.toList());

		//根据补发补扣批任务,人员获取对应的计算人员
		SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
		QFilter personFilter = new QFilter("caltask.id", "in", retroTaskIdList);
		personFilter.and("salaryfile.id", "in", salaryFileIdList);
		DynamicObjectCollection personTaskObjs = personHelper.queryOriginalCollection("id,caltask.id",
				new QFilter[] {personFilter});
		if (SWCListUtils.isEmpty(personTaskObjs)) {
			return new HashMap<>(0);
		}
		return personTaskObjs.stream().collect(Collectors.groupingBy(single -> single.getLong("caltask.id"),
				Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
	}

    /**
     * Calls the calRollBack extension point through the plugin proxy, with
     * CalRollBackExtServiceImpl as the default implementation.
     */
    private void invokeCalRollBack(CalRollBackEvent event) {
        ICalRollBackExtService rollBackExtService = new CalRollBackExtServiceImpl();
        HRPluginProxy<ICalRollBackExtService> hrPluginProxy= HRPlugInProxyFactory.create(rollBackExtService, ICalRollBackExtService.class, "kd.sdk.swc.hscs.business.extpoint.ICalRollBackExtService#calRollBack" , null);
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.calRollBack(event);
            return null;
        });
    }

	/**
	 * The task filter keeps persons of other tasks out even when their ids are in the list.
	 */
	private DynamicObject[] getCalPersonArr(Long calTaskId, List<Long> calPersonIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("caltask", "=", calTaskId);
		filter.and("id", "in", calPersonIdList);
		return helper.loadDynamicObjectArray(filter.toArray());

	}

	// 从个税接口回滚数据
	private void rollBackCalPersonFromTax(DynamicObject[] allCalPersonArr, DynamicObject calTask,
			List<DynamicObject> rollBackCalPersonList, DynamicObjectCollection calDetailList, long calRecordId,
			String cancelType, Map<Long,Pair<String,String>> calPersonAndWarnMsgMap) {
		String logCommonInfo = "rollBackCalPersonFromTax: calRecordId is " + calRecordId;
		LOGGER.info("{}, begin to roll back tax data.", logCommonInfo);
		List<String> calPersonIdList = new ArrayList<>(allCalPersonArr.length);
		Map<Long, DynamicObject> calPersonMap = new HashMap<>(allCalPersonArr.length);
		for (DynamicObject obj : allCalPersonArr) {
			calPersonIdList.add(String.valueOf(obj.getLong("id")));
			calPersonMap.put(obj.getLong("id"), obj);
		}
		Map<String, Object> response = null;
		try {
			response = rollBackTaxData(calTask, calRecordId, calPersonIdList);
		} catch (Exception exception) {
			LOGGER.error("{}, access tax roll back interface failed, error:", logCommonInfo, exception);
			String common_errMsg = ResManager.loadKDString("内部处理失败，请联系管理员。", "RollBackCalFilterHelper_0", "swc-hscs-business",
					new Object[0]);
			// 限制错误信息长度
			String errMsg = exception.getMessage();
			if (exception.getMessage() != null && exception.getMessage().length() > 900) {
				errMsg = exception.getMessage().substring(0, 900);
			}
			handleExceptionData(calPersonMap, common_errMsg + errMsg, calDetailList, calRecordId,
					TAX_ROLL_BACK_FAILED, cancelType);
			return;
		}
		LOGGER.info("{}, begin to resolve the rolled back data of tax.", logCommonInfo);
		handleRollBackDataResponseOfTax(calPersonMap, response, calDetailList, calRecordId, cancelType,calPersonAndWarnMsgMap);
		rollBackCalPersonList.addAll(calPersonMap.values());
	}

	private Map<String, Object> rollBackTaxData(DynamicObject calTaskInfo, Long calRecordId,
			List<String> calPersonIdList) {
		// Builds one srcDataKey entry per person; operateKey is the record id followed by
		// "cancelcal", and dataBatchKey is a new random UUID for each call.
		String logCommonInfo = "rollBackTaxData: calRecordId is " + calTaskInfo.getLong("id");
		LOGGER.info("{}, begin to invoke IndividualTaxCalService.cancelCalculate", logCommonInfo);
		List<Map<String, String>> dataList = new ArrayList<>(calPersonIdList.size());
		for (String calPersonIdStr : calPersonIdList) {
			Map<String, String> srcDataMap = new HashMap<>(1);
			srcDataMap.put("srcDataKey", calPersonIdStr);
			dataList.add(srcDataMap);
		}
		Map<String, Object> rollBackTaxRequest = new HashMap<>(16);
		rollBackTaxRequest.put("srcType", "1");
		rollBackTaxRequest.put("payDate", calTaskInfo.getDate("paydate"));
		rollBackTaxRequest.put("country", String.valueOf(calTaskInfo.getLong("country.id")));
		rollBackTaxRequest.put("currency", calTaskInfo.getLong("payrollgroupv.currency.id"));
		rollBackTaxRequest.put("operateKey", calRecordId + "cancelcal");
		rollBackTaxRequest.put("dataBatchKey", UUID.randomUUID().toString());
		rollBackTaxRequest.put("operator", RequestContext.get().getCurrUserId());
		rollBackTaxRequest.put("langeCode", Lang.get().getLangTag());
		rollBackTaxRequest.put("calTaskNumber", calTaskInfo.getString("number"));
		rollBackTaxRequest.put("calTaskName", calTaskInfo.getString("name"));
		rollBackTaxRequest.put("data", dataList);
		LOGGER.info("{}, rollBackTaxRequest ==> {}.", logCommonInfo, rollBackTaxRequest.toString());
		@SuppressWarnings("unchecked")
		Map<String, Object> rollBackTaxResponse = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs",
				"IndividualTaxCalService", "cancelCalculate", new Object[] { rollBackTaxRequest });
		LOGGER.info("{}, rollBackTaxResponse => {}.", logCommonInfo,
				rollBackTaxResponse != null ? rollBackTaxResponse.toString() : null);
		return rollBackTaxResponse;
	}

	/**
	 * Adds one CANCELCAL_FAIL detail with status "2" per person. calstatus becomes CANCELCAL_ERROR
	 * only for CAL_ROLL_BACK_FAILED or a stopcal cancel.
	 */
	private void handleExceptionData(Map<Long, DynamicObject> calPersonMap, String msg,
			DynamicObjectCollection calDetailList, Long calRecordId, String cancelFailType, String cancelType) {
		MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
		for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
			calDetailList.add(TaxPushHelper.createCalDetail(type, entry.getValue(), msg, calRecordId,
					FailureTypeEnum.CANCELCAL_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));

			if (CAL_ROLL_BACK_FAILED.equals(cancelFailType) || "stopcal".equals(cancelType)) {
				entry.getValue().set("calstatus", CalStateEnum.CANCELCAL_ERROR.getCode());
				entry.getValue().set("modifytime", new Date());
				entry.getValue().set("modifier", RequestContext.get().getCurrUserId());
			}
		}
	}

    public void handleRollBackDataResponseOfTax(Map<Long, DynamicObject> calPersonMap,
                                                Map<String, Object> response, DynamicObjectCollection calDetailList, Long calRecordId, String cancelType) {
        handleRollBackDataResponseOfTax(calPersonMap, response,calDetailList,calRecordId,cancelType,null);
    }

	@SuppressWarnings("unchecked")
	public void handleRollBackDataResponseOfTax(Map<Long, DynamicObject> calPersonMap,
			Map<String, Object> response, DynamicObjectCollection calDetailList, Long calRecordId, String cancelType,Map<Long,Pair<String,String>> calPersonAndWarnMsgMap) {
		// A null response fails every person and clears the map, so the caller passes nobody on to
		// data deletion.
		if (response == null) {
			LOGGER.info("response is null ,calRecordId = {}", calRecordId);
			String msg = ResManager.loadKDString("个税接口调用失败，请联系管理员。", "RollBackCalFilterHelper_1", "swc-hscs-business",
					new Object[0]);
			handleExceptionData(calPersonMap, msg, calDetailList, calRecordId, TAX_ROLL_BACK_FAILED, cancelType);
			calPersonMap.clear();
			return;
		}
		Boolean isSucess = (Boolean) response.get("success");
		List<Map<String, Object>> dataList = (List<Map<String, Object>>) response.get("data");
		// With overall success and data present, each entry is judged alone. Persons the response
		// does not mention stay in the map and still go on to deletion.
		if (isSucess != null && isSucess && !SWCListUtils.isEmpty(dataList)) {
			DynamicObject calPerson = null;
			MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
			for (Map<String, Object> data : dataList) {
				isSucess = (Boolean) data.get("success");
				// dataKey is parsed back to the long id that was sent as srcDataKey.
				Long calPersonId = Long.valueOf((String) data.get("dataKey"));
				if (isSucess != null && isSucess) {
					calPerson = calPersonMap.get(calPersonId);
					calPerson.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
					calPerson.set("pushtime", null);

                    Integer status = (Integer) data.get("status");
                    String warnMsg = (String) data.get("message");
                    // The warning is kept only when the caller passed a map; the six-argument
                    // overload called with null skips it.
                    if (calPersonAndWarnMsgMap != null && TAX_CAL_STATUS_CAL_NO_SEQ.equals(status)&&!StringUtils.isEmpty(warnMsg)) {
                        calPersonAndWarnMsgMap.put(calPersonId, new Pair(CAL_TIP_MESSAGE_TYPE_CAL_NO_SEQ, warnMsg));
                    }
                } else {
                    // Removing the person keeps it out of rollBackCalPersonList, so its
                    // calculation data is not deleted.
                    calPerson = calPersonMap.remove(calPersonId);
                    setCalPersonStatus(calPerson, cancelType);
                    calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, (String) data.get("message"), calRecordId,
                            FailureTypeEnum.CANCELCAL_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
                }
            }
            return;
        }
		// An overall failure or an empty data list fails every person, with the service message
		// or, when that is empty, the generic text.
		LOGGER.info("success is null or false ,calRecordId = {}", calRecordId);
		String msg = (String) response.get("message");
		if (SWCStringUtils.isEmpty(msg)) {
			msg = ResManager.loadKDString("个税接口调用失败，请联系管理员。", "RollBackCalFilterHelper_1", "swc-hscs-business",
					new Object[0]);
		}
		handleExceptionData(calPersonMap, msg, calDetailList, calRecordId, TAX_ROLL_BACK_FAILED, cancelType);
		calPersonMap.clear();
	}

	/**
	 * The person's status is changed to CANCELCAL_ERROR only for stopcal; ordinary cancels keep
	 * the current status.
	 */
	private void setCalPersonStatus(DynamicObject calPerson, String cancelType) {
		if (!"stopcal".equals(cancelType)) {
			return;
		}
		calPerson.set("calstatus", CalStateEnum.CANCELCAL_ERROR.getCode());
		calPerson.set("modifytime", new Date());
		calPerson.set("modifier", RequestContext.get().getCurrUserId());

	}

	public int getSuccessCount() {
		return successCount;
	}

	public int getFailCount() {
		return failCount;
	}

	/**
	 * Both arrays are always set together by deleteRelateDataRollback: either every person is in
	 * successPersons or every person is in failPersons.
	 */
	public static class RollbackDeleteDataResult {
		DynamicObject[] successPersons;
		DynamicObject[] failPersons;

		public DynamicObject[] getSuccessPersons() {
			return successPersons;
		}

		public void setSuccessPersons(DynamicObject[] successPersons) {
			this.successPersons = successPersons;
		}

		public DynamicObject[] getFailPersons() {
			return failPersons;
		}

		public void setFailPersons(DynamicObject[] failPersons) {
			this.failPersons = failPersons;
		}
	}
}
