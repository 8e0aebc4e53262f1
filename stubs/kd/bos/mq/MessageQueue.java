/*
 * Stand-in for the platform's message queue: publish hands the message to the consumer registered
 * as mq.QUEUE=class in registry.properties, on a worker thread that runs with a copy of the
 * publisher's RequestContext. A message the consumer does not acknowledge is logged.
 */
package kd.bos.mq;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.registry.Registry;
import kd.bos.threads.WorkerPools;

public class MessageQueue {

    private static final Log LOG = LogFactory.getLog(MessageQueue.class);

    private static final ExecutorService POOL = WorkerPools.newFixedThreadPool("mq", 4);

    public static void publish(String queue, Object message) {
        MessageConsumer consumer = (MessageConsumer) Registry.instance("mq." + queue);
        RequestContext context = RequestContext.get();
        String messageId = UUID.randomUUID().toString();
        POOL.execute(() -> {
            RequestContext.copyAndSet(context);
            Set<String> acked = ConcurrentHashMap.newKeySet();
            try {
                consumer.onMessage(message, messageId, false, acked::add);
            } catch (RuntimeException e) {
                LOG.error("message {} on queue {} failed", messageId, queue, e);
            }
            if (!acked.contains(messageId)) {
                LOG.warn("message {} on queue {} was not acknowledged", messageId, queue);
            }
        });
    }
}
