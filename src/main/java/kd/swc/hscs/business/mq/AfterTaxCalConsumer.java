/*
 * Consumes messages that bring tax calculation data back into payroll. When operateType is
 * "calculate", it builds a TaxDataPullService for the task, record and batch and passes it the
 * data rows. Any other operateType goes straight to the ack.
 */
package kd.swc.hscs.business.mq;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.tax.service.TaxDataPullService;
import kd.swc.hscs.business.cal.utils.CalUtils;

public class AfterTaxCalConsumer implements MessageConsumer {
	private static final Log LOGGER = LogFactory.getLog(AfterTaxCalConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
		LOGGER.info("AfterTaxCalConsumer.onMessage start,messageId = {}", messageId);
		CalUtils.printLog("AfterTaxCalConsumer params =>", message);
		Map<String,Object> paramMap = (Map<String,Object>) message;
		String operateType = (String) paramMap.get("operateType");
		// Putting the literal first means a null operateType compares false instead of throwing.
		if ("calculate".equals(operateType)) {
			String calTaskId = (String) paramMap.get("calTaskId");
			String calRecordId = (String) paramMap.get("operateKey");
			String calBatchId = (String) paramMap.get("calBatchId");
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) paramMap.get("data");
			// An empty or missing data list is acknowledged and ends the call here.
			if (SWCListUtils.isEmpty(dataList)) {
				LOGGER.info("dataList is empty");
				messageAcker.ack(messageId);
				return;
			}
			// All three ids arrive as strings and are parsed to long, with the record id taken
			// from operateKey. A non-numeric value makes parseLong throw before anything is
			// pulled.
			TaxDataPullService pullService = new TaxDataPullService(Long.parseLong(calTaskId),
					Long.parseLong(calRecordId), Long.parseLong(calBatchId));
			pullService.pullTaxCalData(dataList);
		}
		messageAcker.ack(messageId);
		LOGGER.info("AfterTaxCalConsumer.onMessage end,messageId = {}", messageId);
	}

}
