/*
 * Receives tax data state messages, passes the whole parameter map unchanged to
 * TaxDataStateUpdateService.checkAndUpdateTaxState, and acknowledges the message after that call
 * returns.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.swc.hscs.business.cal.tax.service.TaxDataStateUpdateService;

public class TaxDataStateUpdateConsumer implements MessageConsumer {
	private static final Log log = LogFactory.getLog(TaxDataStateUpdateConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		log.info("consume tax Message，messageId = {}", messageId);
		// The payload must be a map; if the service throws, the ack below is never reached.
		consumeMessage((Map<String, Object>) message);
		acker.ack(messageId);
	}

	private void consumeMessage(Map<String, Object> params) {
		log.info("TaxDataStateUpdateConsumer.consumeMessage start");
		TaxDataStateUpdateService service = new TaxDataStateUpdateService();
		service.checkAndUpdateTaxState(params);
		log.info("TaxDataStateUpdateConsumer.consumeMessage end");
	}

}
