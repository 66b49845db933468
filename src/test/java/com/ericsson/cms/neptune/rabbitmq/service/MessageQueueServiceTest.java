/*
 * Integration tests for the MessageQueueService singleton against a live broker. Every test starts
 * from an empty aggregate queue. It publishes through the service to the distribution.status topic
 * exchange and reads the result back from the aggregate queue, either with basicGet on the
 * thread's shared channel or through a consumer that records delivery tags in a blocking queue.
 * The tests check the declared topology, message properties, how consume picks its channel,
 * acknowledgement, and reconnection after the broker drops every connection.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/** Runs against the RabbitMQ node of rabbitmq.properties (localhost). */
public class MessageQueueServiceTest {

    private static final String EXCHANGE = "distribution.status";
    private static final String QUEUE = "distribution.status.aggregate";

    private MessageQueueService service;

    @Before
    public void setUp() throws Exception {
        service = MessageQueueService.getInstance();
        // Leftover messages from earlier tests would otherwise be returned by the basicGet
        // assertions.
        service.getChannel(true).queuePurge(QUEUE);
    }

    @Test
    public void startDeclaresQueuesOnceAndKeepsConnection() throws Exception {
        Channel channel = service.getChannel(true);
        // Starting the running singleton again is expected to keep both the instance and the
        // thread's shared channel.
        service.start();
        assertSame(service, MessageQueueService.getInstance());
        assertSame(channel, service.getChannel(true));
        // Passive declares throw when the exchange or queue is absent, so these lines assert that
        // the topology exists.
        channel.exchangeDeclarePassive("workflow");
        channel.queueDeclarePassive("workflow.bypass");
        channel.queueDeclarePassive(QUEUE);
    }

    @Test
    public void publishSendsPersistentUtf8Text() throws Exception {
        service.publish(EXCHANGE, "job.done", "caf\u00e9");
        GetResponse response = service.getChannel(true).basicGet(QUEUE, true);
        assertEquals("caf\u00e9", new String(response.getBody(), StandardCharsets.UTF_8));
        // Delivery mode 2 marks the message as persistent.
        assertEquals(Integer.valueOf(2), response.getProps().getDeliveryMode());
        assertEquals("text/plain", response.getProps().getContentType());
    }

    @Test
    public void consumeWithoutChannelUsesThreadChannel() throws Exception {
        Channel shared = service.getChannel(true);
        BlockingQueue<Long> deliveries = new LinkedBlockingQueue<>();
        DefaultConsumer consumer = recorder(shared, deliveries);
        // A null channel is expected to make consume use the calling thread's shared channel,
        // which is the channel the consumer was built on.
        String tag = service.consume(QUEUE, true, consumer, null);
        service.publish(EXCHANGE, "job.done", "consumed");
        // poll gives null after five seconds without a delivery, which fails assertNotNull.
        assertNotNull(deliveries.poll(5, TimeUnit.SECONDS));
        assertEquals(tag, consumer.getConsumerTag());
        // Cancelling keeps this consumer from taking messages meant for later tests that use the
        // same shared channel.
        shared.basicCancel(tag);
    }

    @Test
    public void ackRemovesDelivery() throws Exception {
        Channel channel = service.getChannel(false);
        BlockingQueue<Long> deliveries = new LinkedBlockingQueue<>();
        service.consume(QUEUE, false, recorder(channel, deliveries), channel);
        service.publish(EXCHANGE, "job.done", "acked");
        service.ack(deliveries.poll(5, TimeUnit.SECONDS), channel);
        // Once the delivery is acked, closing the channel cannot requeue it, so the queue must
        // stay empty.
        channel.close(); // an unacked delivery would go back to the queue here
        // basicGet returns null when the queue holds no message.
        assertNull(service.getChannel(true).basicGet(QUEUE, true));
    }

    @Test
    public void recoveryConnectionKeepsLiveAndReplacesDeadConnection() throws Exception {
        Connection connection = service.getChannel(true).getConnection();
        // While the connection is still open, recovery is expected to keep it.
        service.recoveryConnection();
        assertSame(connection, service.getChannel(true).getConnection());

        // Needs rabbitmqctl on the path. close_all_connections drops every client connection on
        // the node, giving "test" as the reason.
        Process close = new ProcessBuilder("rabbitmqctl", "close_all_connections", "test").start();
        assertEquals(0, close.waitFor());
        // Waits at most 100 × 100 ms = 10 s for the client to notice the close.
        for (int i = 0; i < 100 && connection.isOpen(); i++) {
            Thread.sleep(100);
        }
        // While the connection is dead, both publishing and opening a channel are expected to fail
        // with ServiceNotReadyException.
        assertThrows(ServiceNotReadyException.class, () -> service.publish(EXCHANGE, "job.done", "lost"));
        assertThrows(ServiceNotReadyException.class, () -> service.getChannel(false));

        // With the connection closed, recovery is expected to open a new connection that serves
        // the shared channel and publishing again.
        service.recoveryConnection();
        assertNotSame(connection, service.getChannel(true).getConnection());
        service.publish(EXCHANGE, "job.done", "after recovery");
        assertEquals("after recovery", new String(service.getChannel(true).basicGet(QUEUE, true).getBody(), StandardCharsets.UTF_8));
    }

    private static DefaultConsumer recorder(Channel channel, BlockingQueue<Long> deliveries) {
        return new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                deliveries.add(envelope.getDeliveryTag());
            }
        };
    }
}
