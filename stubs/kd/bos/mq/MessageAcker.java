/*
 * Stand-in for the platform's message acknowledgement handed to a consumer.
 */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
