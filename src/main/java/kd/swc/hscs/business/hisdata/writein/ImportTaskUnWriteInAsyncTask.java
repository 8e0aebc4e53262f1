/*
 * Reverses one batch of written-in temporary data as a Runnable. It deletes the referenced
 * calculation persons through ImportTaskHelper.deleteCalPerson in reverse mode. For each row whose
 * person was not blocked, it clears calpersonid, sets datastatus 4 and saves the row; blocked rows
 * become verification details. All database work shares one required transaction, rolled back on
 * error or if the job was cancelled meanwhile. Unless cancelled, the counts then go to
 * updateWriteInProgress, and the latch is counted down on every exit path.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.MigrationFailTypeEnum;
import kd.swc.hscs.business.hisdata.helper.ImportTaskHelper;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 导入反写异步任务
 */
public class ImportTaskUnWriteInAsyncTask implements Runnable {

    private static final Log logger = LogFactory.getLog(ImportTaskUnWriteInAsyncTask.class);

    private Long calPayRollTaskId;
    private Long importTaskId;
    /**
     * Rows of one batch; succeeding rows are changed in place before being saved.
     */
    private List<DynamicObject> temporaryDataList;
    private Long verifyRecordId;
    private List<DynamicObject> saveTempoararyDataList;
    /**
     * Verification details for rows blocked from reversal; cleared when the batch fails.
     */
    List<DynamicObject> verifyDetailList;
    /**
     * run counts it down exactly once on each exit path, so a thread awaiting it is not left
     * blocked.
     */
    private CountDownLatch countDownLatch;

    public ImportTaskUnWriteInAsyncTask(Long importTaskId, List<DynamicObject> temporaryDataList,
                                        Long calPayRollTaskId, Long verifyRecordId, CountDownLatch countDownLatch) {
        this.importTaskId = importTaskId;
        this.temporaryDataList = temporaryDataList;
        this.calPayRollTaskId = calPayRollTaskId;
        this.verifyRecordId = verifyRecordId;
        this.countDownLatch = countDownLatch;
        this.saveTempoararyDataList = new ArrayList<>(temporaryDataList.size());
        this.verifyDetailList = new ArrayList<>(10);
    }

    @Override
    public void run() {
        logger.info("start unWriteInTask");
        //如果检测到本次操作被取消,避免任务继续执行
        if(ImportTaskHelper.checkIsCancel(MessageFormat.format("dataUnWriteIn_progress_{0}", String.valueOf(verifyRecordId)))){
            countDownLatch.countDown();
            logger.info("cancel unWriteInTask");
            return;
        }
        TXHandle txHandle = TX.required();
        boolean isFail = false;
        Set<Long> successCalPersonIdSet = new HashSet<>(temporaryDataList.size());
        Map<Long, ImportTaskFailMsgEnum> failCalPersonMsgMap = new HashMap<>(temporaryDataList.size());
        int successCount = 0;
        int failCount = 0;
        boolean isCancel;
        try {
            //获取需要反写的数据的引用核算人员id
            Set<Long> calPersonIdSet = temporaryDataList.stream()
                    .filter(temporaryData -> temporaryData.getLong("calpersonid") != 0l)
                    .map(temporaryData -> temporaryData.getLong("calpersonid")).collect(Collectors.toSet());
            // Reverse mode only deletes persons with iscalresult 0 and addfiletype 2 that show no
            // release or allot progress.
            ImportTaskHelper.deleteCalPerson(calPersonIdSet, true, successCalPersonIdSet, failCalPersonMsgMap);
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
            // Rows with calpersonid 0 were left out of the id set, but they find no failure reason
            // here and so count as successes.
            for (DynamicObject temporaryData : temporaryDataList) {
                Long calPersonId = temporaryData.getLong("calpersonid");
                // Rows are matched to failures by calpersonid, so several rows sharing one blocked
                // person each get a detail and a fail count.
                ImportTaskFailMsgEnum msgEnum = failCalPersonMsgMap.get(calPersonId);
                if (msgEnum != null) {
                    verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(type, temporaryData, MigrationFailTypeEnum.FAIL_TYPE_RELATION.getCode(), msgEnum, verifyRecordId));
                    ++failCount;
                } else {
                    ++successCount;
                    //清空临时数据中的核算人员ID, 改变数据状态
                    temporaryData.set("calpersonid", null);
                    temporaryData.set("datastatus", "4");
                    //收集到待保存临时数据列表
                    saveTempoararyDataList.add(temporaryData);
                }
            }
            //保存临时数据
            saveTemporaryData();
        } catch (Exception exception) {
            logger.error("反写失败：", exception);
            isFail = true;
            // Rolls back the deletions and saves of the whole batch on any error.
            txHandle.markRollback();
        } finally {
            // The flag is read again after the work. A cancel that arrived during the batch rolls
            // its changes back and also skips the progress update below.
            isCancel = ImportTaskHelper.checkIsCancel(MessageFormat.format("dataUnWriteIn_progress_{0}", String.valueOf(verifyRecordId)));
            if (!isFail && isCancel) {
                txHandle.markRollback();
            }
            txHandle.close();
        }
        try {
            if (!isCancel) {
                if (!isFail) {
                    ImportTaskHelper.updateWriteInProgress(successCount, failCount, importTaskId, calPayRollTaskId, true, successCalPersonIdSet.size(), verifyRecordId, verifyDetailList);
                } else {
                    verifyDetailList.clear();
                    // After a failure every row counts as failed, the person count is left unchanged
                    // and the collected details are dropped.
                    ImportTaskHelper.updateWriteInProgress(0, temporaryDataList.size(), importTaskId, calPayRollTaskId, true, 0, verifyRecordId, verifyDetailList);
                }
            }
        } finally {
            countDownLatch.countDown();
        }
        logger.info("end unWriteInTask");
    }

    /**
     * 保存临时数据
     */
    private void saveTemporaryData(){
        // Nothing to save when every row was blocked.
        if(CollectionUtils.isEmpty(saveTempoararyDataList)){
            return;
        }
        //保存临时数据 更新"数据状态","核算人员id"
        SWCDataServiceHelper temporaryDataHelper = new SWCDataServiceHelper("hsas_temporarydata");
        DynamicObject[] temporaryDatas = new DynamicObject[saveTempoararyDataList.size()];
        temporaryDatas = saveTempoararyDataList.toArray(temporaryDatas);
        temporaryDataHelper.save(temporaryDatas);
    }
}
