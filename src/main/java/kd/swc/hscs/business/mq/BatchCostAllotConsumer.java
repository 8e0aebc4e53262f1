/*
 * Consumes cost allocation batch messages. It reads the task, cost allocation, HR org and record
 * ids, the strategy, an adapter object, the batch and salary file id lists and a total from the
 * message. All of them go unchanged into an AllotService, whose generateCostAllotDetail produces
 * the allocation details.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.costallot.service.AllotService;

public class BatchCostAllotConsumer implements MessageConsumer {
	private static final Log log = LogFactory.getLog(BatchCostAllotConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
		final Map<String, Object> params = (Map<String, Object>) message;
		consumenMessage(params);
		messageAcker.ack(messageId);
	}

	private void consumenMessage(Map<String, Object> params) {
		// Unlike the calculation consumers, the ids here are read as Long objects directly, so the
		// sender must put numbers, not strings, into the map.
		Long calTaskId = (Long) params.get("calTaskId");
		Long costAllotDyId = (Long) params.get("costAllotDyId");
		Long hrOrgId = (Long) params.get("costHrOrgId");
		Long recordId = (Long) params.get("recordId");
		String strategy = (String) params.get("strategy");
		DynamicObject costAdapterObj = (DynamicObject) params.get("costAdapterObj");
		List<Long> batchList = (List<Long>) params.get("batchList");
		// total is cast to a primitive int, so the entry must be present and boxed as an Integer.
		int total = (int) params.get("total");
		List<Long> salaryFileList = (List<Long>) params.get("salaryFileList");
		String batchId = (String) params.get("batchId");
		
		log.info("BatchCostAllotConsumer begin");
		// 此消息的具体消费逻辑
		AllotService allotService = new AllotService(calTaskId, costAllotDyId, hrOrgId, recordId, strategy,
				costAdapterObj, batchList, total, salaryFileList, batchId);
		allotService.generateCostAllotDetail();
		log.info("BatchCostAllotConsumer end");
	}
}
