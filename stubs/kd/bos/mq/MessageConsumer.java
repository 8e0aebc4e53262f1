/*
 * Stand-in for the platform's message consumer, registered for a queue as mq.QUEUE=class.
 */
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
