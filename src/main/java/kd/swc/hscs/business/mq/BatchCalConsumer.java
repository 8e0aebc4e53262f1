/*
 * Consumes batch salary calculation messages. Each message names a task, record and batch plus a
 * list of person ids. The ids are first narrowed to those whose hsas_calperson rows match the
 * filter for the calculation type, and only those are calculated through CalService. The message
 * is acknowledged once consumenMessage returns, including when no person is left to calculate.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.service.CalService;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class BatchCalConsumer implements MessageConsumer {
    private static final Log log = LogFactory.getLog(BatchCalConsumer.class);
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        log.info("BatchCalConsumer.onMessage start,messageId = {},resend = {}",messageId,resend);
        final Map<String, Object> params = (Map<String, Object>) message;
        consumenMessage(params);
        messageAcker.ack(messageId);
        log.info("BatchCalConsumer.onMessage end,messageId = {}",messageId);
    }

    private void consumenMessage(Map<String, Object> params){
        final String calTaskId = (String)params.get("calTaskId");
        final String recordId = (String)params.get("calRecordId");
        final String calBatchId = (String)params.get("calBatchId");
        final String calType = (String) params.get("calType");
        boolean resultCheck = (Boolean) params.get("resultcheck");
        Boolean resetProration = (Boolean) params.get("resetProration");
        List<Long> calPersonIdList = (List<Long>)params.get("calPersonIdList");
        // mqSendTime is set by the sender and must be present. Subtracting it from the local clock
        // gives the time the message waited in the queue; for example, sent at 1000 and received
        // at 1250 gives 250 ms, which is logged only.
        Long mqSendTime = (Long) params.get("mqSendTime");
        Long mqReceiveTime = System.currentTimeMillis();
        Long mqWaitConsumeTime = mqReceiveTime - mqSendTime;
        if(resetProration == null){
            resetProration = false;
        }
        log.info("BatchCalConsumer.consumenMessage begin,record = {},calBatchId = {},mqWaitConsumeTime = {},calType = {}",recordId,calBatchId,mqWaitConsumeTime,calType);
        // keep only the persons that still match the calculation type
        List<Long> canCalIdList = filterCalPersonData(calPersonIdList,calType);
        log.info("calBatchId={},total size is {},can deal data size is {}",calBatchId,calPersonIdList.size(),canCalIdList.size());
        // If, say, 50 ids arrive but no row matches the type filter, the batch is skipped without
        // creating a CalService.
        if(SWCListUtils.isEmpty(canCalIdList)){
            log.info("canCalIdList is emptry,calBatchId = {}",calBatchId);
            return;
        }
        CalService calService = new CalService(calTaskId, recordId, calBatchId);
        calService.setResetProration(resetProration);
        // Only the filtered ids are calculated, not the original list; flags and proration follow
        // the same order as in SalaryCalculateJob.
        calService.cal(canCalIdList,calType,resultCheck,true,false);
        log.info("BatchCalConsumer.consumenMessage end,record = {},calBatchId = {},calType = {}",recordId,calBatchId,calType);
    }


    /**
     * Queries only the id column of hsas_calperson, restricted to the given ids AND the condition
     * CalUtils builds for the calculation type. Ids with no matching row drop out, and the result
     * follows the query's row order rather than the input list's.
     */
    private List<Long> filterCalPersonData(List<Long> calPersonIdList,String calType){
        final SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        final String fields = "id";
        final QFilter filter = new QFilter("id", "in",calPersonIdList);
        filter.and(CalUtils.getFilterByCalType(calType));
        final DynamicObjectCollection dataList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        List<Long> canCalIdList = dataList.stream().map(obj-> obj.getLong("id")).collect(Collectors.toList());
        return canCalIdList;

    }
}
