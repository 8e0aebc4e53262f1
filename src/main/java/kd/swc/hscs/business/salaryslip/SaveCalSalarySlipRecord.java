/*
 * Persists one cached batch of salary slip results for a calculation record and rolls the batch's
 * counts up into the stored totals. saveCalResultData reads the batch DTO from the record's app
 * cache. In a new transaction it writes or updates the salary slips, copies each person's salary
 * status onto the calculation person and writes one detail row per person, counting successes and
 * failures. Then, under a distributed lock per record, it adds those counts to the batch,
 * task-batch and record rows and marks each row complete once its counts reach its total. The
 * instance fields carry this per-call state, so the steps must run in this order.
 */
package kd.swc.hscs.business.salaryslip;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hscs.business.thread.CalSalaryReleaseMsgThreadTask;

/**
 * 通知薪酬记录，保存数据
 */
public class SaveCalSalarySlipRecord {

    private static final Log logger = LogFactory.getLog(SaveCalSalarySlipRecord.class);
    /**
     * Set from the batch DTO at the start of each save and read by every later step. successCount
     * and failCount are filled by saveCalSalarySlipDetail and then added to the stored totals.
     */
    private Long taskId;
    private String recordId;
    private Long batchId;
    private int successCount;
    private int failCount;
    /**
     * Operation type "2" selects the path that ends in status "4", keeps the existing slip dates
     * and releases the recover-salary lock; any other value follows the create path.
     */
    private String operationType;

    /**
     * Resets both counters to zero, so a reused instance carries no counts from an earlier batch.
     * batchId must be numeric text, or parseLong throws inside the caller's try block.
     */
    private void saveCalSalarySlipRecord(CalSalarySlipRecordDTO batchResult) {

        taskId = batchResult.getCalTaskId();
        recordId = batchResult.getRecordId();
        batchId = Long.parseLong(batchResult.getBatchId());
        operationType = batchResult.getOperationType();
        successCount = 0;
        failCount = 0;
    }

    /**
     * cacheKey names one batch inside the record's cache. calBatchFinishSet lists the keys already
     * handled, so a repeated call for the same batch returns at once without counting it twice. A
     * missing DTO also returns without any writes.
     */
    public void saveCalResultData(String recordId, String cacheKey) {
        long beginTime = System.currentTimeMillis();
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        Set<String> finishSet = appCache.get("calBatchFinishSet", Set.class);
        if (finishSet == null) {
            finishSet=new HashSet<>(16);
        } else if (finishSet.contains(cacheKey)) {
            return;
        }
        CalSalarySlipRecordDTO batchResult = appCache.get(cacheKey, CalSalarySlipRecordDTO.class);
        if (null == batchResult) {
            return;
        }
        // Runs the writes in their own transaction, so a failure rolls back only this batch's
        // slips, statuses and detail rows, frees the locks after the rollback and ends the call
        // before the counters, the finished set and the release messages.
        TXHandle txHandle = TX.requiresNew();
        try {
            saveCalSalarySlipRecord(batchResult);
            saveOrUpdateSalarySlipData(batchResult.getCalSalarySlipList());
            List<CalSalarySlipPersonRecordDTO> calPersonList = batchResult.getCalPersonList();
            // Keyed by calculation person id; if a person appears twice, the later status wins.
            Map<Long, String> calPersonSalaryStatusMap = new HashMap<>(calPersonList.size());
            for (CalSalarySlipPersonRecordDTO dto : calPersonList) {
                calPersonSalaryStatusMap.put(dto.getCalPersonId(), dto.getSalaryStatus());
            }
            for (CalSalarySlipPersonRecordDTO dto : calPersonList) {
                calPersonSalaryStatusMap.put(dto.getCalPersonId(), dto.getSalaryStatus());
            }
            updateCalTableSalaryStatus(calPersonSalaryStatusMap);
            saveCalSalarySlipDetail(calPersonSalaryStatusMap);
        } catch (Exception e) {
            logger.error("save salarySlip result error,recordId={}", recordId, e);
            txHandle.markRollback();
            List<Long> salarySlipList = batchResult.getCalSalarySlipList().stream().map(CalSalarySlipDTO::getPrimaryKey).collect(Collectors.toList());
            SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "clearSalaryByIds",new Object[]{salarySlipList});
            txHandle.close();
            unLock(CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            unLock(CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            return;
        } finally {
            txHandle.close();
        }

        // One lock per record serialises the read-add-write of the shared counters across batches.
        // Each update reads the stored count and adds this batch's count, so two batches running
        // at once could otherwise lose one addition.
        String lockKey = "_updateSaveSalarySlipProcess_" + recordId;
        DLock lock = DLock.create(lockKey);
        try {
            // Waits up to 30 seconds. If the lock is not obtained, the counters are left
            // unchanged, but the batch is still marked finished below.
            if (lock.tryLock(30000L)) {
                updateCalBatch();
                updateCalTaskBatch();
                updateCalSalaryRecord(appCache);
            }
            // Written back after the counters, so the set is stored again even when
            // updateCalSalaryRecord has just cleared the record's cache on completion.
            finishSet.add(cacheKey);
            appCache.put("calBatchFinishSet", finishSet);
        } catch (Exception e) {
            logger.error("save operation or updatestate error,recordId = {}", recordId, e);
            unLock(CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            unLock(CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            return;
        } finally {
            lock.unlock();
            lock.close();
            appCache.remove(cacheKey);
            if (!"2".equals(operationType) && batchResult.getCalSalarySlipList() != null){
                CalSalaryReleaseMsgThreadTask task = new CalSalaryReleaseMsgThreadTask(RequestContext.get(), batchResult.getCalSalarySlipList());
                SWCThreadPoolFactory.getCommonAsyncThreadpool().execute(task);
            }
            logger.info("end save salarySlip data :{}", System.currentTimeMillis() - beginTime);
        }

    }

    /**
     * Builds one detail row per person, holding the record, batch, task and creator, and saves all
     * rows in one call. The status decides the counts: released outside type "2" is a success with
     * status "2", release-failed is a failure with "5", recovered is a success with "4", and
     * released under type "2" is a success with "6". Any other status leaves both fields unset and
     * is counted in neither. Example: type "1" with one released and one failed person gives
     * successCount 1 and failCount 1.
     */
    private void saveCalSalarySlipDetail(Map<Long, String> calPersonSalaryStatusMap) {
        if (!calPersonSalaryStatusMap.isEmpty()) {
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_calsalaryslipdetail");

            DynamicObjectCollection list = new DynamicObjectCollection();
            DynamicObject tempCalDetail = null;
            Long userId = RequestContext.get().getCurrUserId();
            Date date = new Date();
            for(Map.Entry<Long, String> entry : calPersonSalaryStatusMap.entrySet()){
                tempCalDetail = calDetailHelper.generateEmptyDynamicObject();
                tempCalDetail.set("record", Long.parseLong(recordId));
                tempCalDetail.set("batch", batchId);
                tempCalDetail.set("caltask", taskId);
                tempCalDetail.set("calpersonid", entry.getKey());
                tempCalDetail.set("creator", userId);
                tempCalDetail.set("createtime", date);
                String salaryStatus = entry.getValue();
                if(!"2".equals(operationType) && ReleaseStateEnum.RELEASED.getCode().equals(salaryStatus)){
                    successCount++;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "2");
                }

                if(ReleaseStateEnum.RELEASEFAILED.getCode().equals(salaryStatus)){
                    failCount++;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "5");
                }

                if(ReleaseStateEnum.RECOVERED.getCode().equals(salaryStatus)){
                    successCount++;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "4");
                }

                if("2".equals(operationType) && ReleaseStateEnum.RELEASED.getCode().equals(salaryStatus)){
                    successCount++;
                    tempCalDetail.set("operationtype", "1");
                    tempCalDetail.set("salarystatus", "6");
                }
                list.add(tempCalDetail);
            }
            calDetailHelper.save(list);
        }
    }

    /**
     * Loads the matching calculation persons in one query, writes the status from the map onto
     * each, then updates them in one batch. Ids with no row are skipped.
     */
    private void updateCalTableSalaryStatus(Map<Long, String> calPersonSalaryStatusMap) {
        if (!calPersonSalaryStatusMap.isEmpty()) {
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            DynamicObject[] dynamicObjects = getCalPersonList(calPersonSalaryStatusMap.keySet());
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long id = dynamicObject.getLong("id");
                String salaryStatus = calPersonSalaryStatusMap.get(id);
                dynamicObject.set("salarystatus", salaryStatus);
            }
            calPersonHelper.update(dynamicObjects);
        }
    }

    private DynamicObject[] getCalPersonList(Set<Long> calPersonIds) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String selectProperties = "id,calmainid,salarystatus";
        QFilter filter = new QFilter("id", "in", calPersonIds);
        return calPersonHelper.query(selectProperties, new QFilter[]{filter});
    }


    /**
     * Splits slips by their update flag. Existing slips are keyed by primary key for a field
     * update. New slips are built into an array sized for the whole list, of which only the first
     * index slots are filled and saved.
     */
    private void saveOrUpdateSalarySlipData(List<CalSalarySlipDTO> calSalarySlipList) {
        if (null == calSalarySlipList || calSalarySlipList.isEmpty()) {
            return;
        }
        Map<Long, CalSalarySlipDTO> salarySlipUpdateIds = new HashMap<>(16);
        DynamicObject[] salarySlipSaveDatas = new DynamicObject[calSalarySlipList.size()];
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryslip");
        List<Long> salarySlipSavePersonIds = new ArrayList<Long>(10);
        int index = 0;
        for (CalSalarySlipDTO calSalarySlipDTO : calSalarySlipList) {
            if (calSalarySlipDTO.getUpdate()) {
                salarySlipUpdateIds.put(calSalarySlipDTO.getPrimaryKey(), calSalarySlipDTO);
            } else {
                DynamicObject salarySlipData = helper.generateEmptyDynamicObject();
                setSalarySlipData(salarySlipData, calSalarySlipDTO);
                salarySlipSaveDatas[index] = salarySlipData;
                salarySlipSavePersonIds.add(calSalarySlipDTO.getCalpersonId());
                index++;
            }
        }
        // Runs before the new slips are saved, so the SQL that clears the last-version flag
        // reaches only the persons' older slips and not the rows inserted here.
        updateSalarySlip(salarySlipSavePersonIds);
        QFilter filter = new QFilter("id", "in", salarySlipUpdateIds.keySet());
        DynamicObject[] dynamicObjects = helper.query("id,issend,sendtime,startdate,enddate", new QFilter[]{filter});
        for (DynamicObject object : dynamicObjects) {
            Long id = object.getLong("id");
            CalSalarySlipDTO calSalarySlipDTO = salarySlipUpdateIds.get(id);
            String sendStatus = calSalarySlipDTO.getIssend();
            object.set("issend", sendStatus);
            // Under operation type "2" the stored period dates are kept and only the send fields
            // change.
            if(!"2".equals(operationType)){
                object.set("startdate", calSalarySlipDTO.getStartdate());
                object.set("enddate", calSalarySlipDTO.getEnddate());
            }
            Boolean isInvalidNotEdit = calSalarySlipDTO.getInvalidNotEdit() == null ? Boolean.FALSE : calSalarySlipDTO.getInvalidNotEdit();
            // The send time is copied only when the slip is marked "1" and the invalid-not-edit
            // flag is false or absent.
            if ("1".equals(sendStatus) && Boolean.FALSE.equals(isInvalidNotEdit)) {
                object.set("sendtime", calSalarySlipDTO.getSendtime());
            }
        }
        helper.update(dynamicObjects);
        // Saves only when at least one new slip was built.
        if (index > 0){
            helper.save(Arrays.copyOf(salarySlipSaveDatas, index));
        }

    }

    /**
     * Marks every current last-version slip of the given persons as no longer last, using one
     * bound parameter per id. For three ids the statement ends in "in (?,?,?) and fislastversion =
     * '1'". An empty list returns without touching the database.
     */
    public void updateSalarySlip(List<Long> salarySlipSavePersonIds){
        if (salarySlipSavePersonIds.isEmpty()) {
            return;
        }
        StringBuilder stateSql = new StringBuilder("update t_hsas_salaryslip set fislastversion = '0' where fcalpersonid in (");
        Object[] calPersonIds = salarySlipSavePersonIds.toArray();
        for (int i = 0; i < calPersonIds.length; i++) {
            stateSql.append('?');
            if (i + 1 < calPersonIds.length) {
                stateSql.append(',');
            }
        }
        stateSql.append(" ) ");
        stateSql.append("and fislastversion = '1' ");
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, stateSql.toString(), calPersonIds);
    }

    /**
     * Copies the DTO onto a new slip row. The task comes from the taskId field, so this must run
     * after saveCalSalarySlipRecord has set it.
     */
    private void setSalarySlipData(DynamicObject salarySlipData, CalSalarySlipDTO calSalarySlipDTO) {
        salarySlipData.set("id", calSalarySlipDTO.getPrimaryKey());
        salarySlipData.set("person", calSalarySlipDTO.getPersonId());
        salarySlipData.set("salaryfile", calSalarySlipDTO.getSalaryfileId());
        salarySlipData.set("salaryfilev", calSalarySlipDTO.getSalaryfilevId());
        salarySlipData.set("payrolldate", calSalarySlipDTO.getPayrolldate());
        salarySlipData.set("calcount", calSalarySlipDTO.getCalcount());
        salarySlipData.set("startdate", calSalarySlipDTO.getStartdate());
        salarySlipData.set("enddate", calSalarySlipDTO.getEnddate());
        salarySlipData.set("paysubject", calSalarySlipDTO.getPaysubjectId());
        salarySlipData.set("paysubjectv", calSalarySlipDTO.getPaysubjectvId());
        salarySlipData.set("caption", calSalarySlipDTO.getCaption());
        salarySlipData.set("remark", calSalarySlipDTO.getRemark());
        salarySlipData.set("salaryview", calSalarySlipDTO.getSalaryviewId());
        salarySlipData.set("salaryviewv", calSalarySlipDTO.getSalaryviewvId());
        salarySlipData.set("encryptlevel", calSalarySlipDTO.getEncryptLevel());
        salarySlipData.set("encrypttype", calSalarySlipDTO.getEncryptType());
        salarySlipData.set("caltask", taskId);
        salarySlipData.set("calpersonid", calSalarySlipDTO.getCalpersonId());
        salarySlipData.set("salaryslipdata", calSalarySlipDTO.getStructureJsonString());
        salarySlipData.set("issend", calSalarySlipDTO.getIssend());
        salarySlipData.set("creator", calSalarySlipDTO.getCreator());
        salarySlipData.set("modifier", calSalarySlipDTO.getModifier());
        salarySlipData.set("createtime", calSalarySlipDTO.getCreatetime());
        salarySlipData.set("sendtime", calSalarySlipDTO.getSendtime());
        salarySlipData.set("islastversion", calSalarySlipDTO.getLastVersion());

    }


    /**
     * Adds this batch's counts to the stored ones and marks the row complete when their sum
     * reaches totalcount: status "4" under type "2" and "2" otherwise. Example: total 100, stored
     * 90 and 5, and this batch 4 and 1 give 94 plus 6, which equals 100, so the row is completed.
     */
    private void updateCalBatch() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calsalaryslipbatch");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus";
        QFilter filter = new QFilter("id", "=", batchId);
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        int successBatchCount = successCount + obj.getInt("successcount");
        int failBatchCount = failCount + obj.getInt("failcount");
        obj.set("successcount", successBatchCount);
        obj.set("failcount", failBatchCount);
        int totalCount = obj.getInt("totalcount");
        if(successBatchCount + failBatchCount  >= totalCount){
            if ("2".equals(operationType)) {
                obj.set("salarystatus", "4");
            } else {
                obj.set("salarystatus", "2");
            }
        }
        helper.updateOne(obj);
    }

    /**
     * Same roll-up for the row that matches both this record and this task. On completion it also
     * releases the task's operation lock: recover-salary under type "2" and create-salary
     * otherwise.
     */
    private void updateCalTaskBatch() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltasksalarybatch");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus";
        QFilter filter = new QFilter("record.id", "=", Long.parseLong(recordId));
        filter.and(new QFilter("caltask.id", "=", taskId));
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        int successBatchCount = successCount + obj.getInt("successcount");
        logger.info("salaryslip num is {}", successBatchCount);
        int failBatchCount = failCount + obj.getInt("failcount");
        obj.set("successcount", successBatchCount);
        obj.set("failcount", failBatchCount);
        int totalCount = obj.getInt("totalcount");
        if(successBatchCount + failBatchCount  >= totalCount){
            if ("2".equals(operationType)) {
                obj.set("salarystatus", "4");
                unLock(CalPersonOperationEnum.OP_RECOVERSALARY.getOperationKey());
            } else {
                obj.set("salarystatus", "2");
                unLock(CalPersonOperationEnum.OP_CREATESALARY.getOperationKey());
            }
        }
        helper.updateOne(obj);
    }

    /**
     * Same roll-up for the record itself. On completion it also stamps the end time and clears the
     * record's whole app cache.
     */
    private void updateCalSalaryRecord(ISWCAppCache appCache) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calsalarysliprecord");
        String selectProperties = "id,totalcount,successcount,failcount,salarystatus,endtime";
        QFilter filter = new QFilter("id", "=", Long.parseLong(recordId));
        DynamicObject obj = helper.queryOne(selectProperties, new QFilter[]{filter});
        int successBatchCount = successCount + obj.getInt("successcount");
        int failBatchCount = failCount + obj.getInt("failcount");
        obj.set("successcount", successBatchCount);
        obj.set("failcount", failBatchCount);
        int totalCount = obj.getInt("totalcount");
        if(successBatchCount + failBatchCount >= totalCount){
            if ("2".equals(operationType)) {
                obj.set("salarystatus", "4");
            } else {
                obj.set("salarystatus", "2");
            }
            obj.set("endtime", new Date());
            appCache.clear();
        }
        helper.updateOne(obj);
    }

    /**
     * Releases the lock held under the given operation key on this task's payroll task.
     */
    private void unLock(String key) {
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), key);
    }

}
