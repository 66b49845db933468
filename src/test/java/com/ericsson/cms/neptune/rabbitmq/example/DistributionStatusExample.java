/*
 * Publishes each command-line argument through the singleton service to the distribution.status
 * exchange with routing key example.status. It then consumes the aggregate queue on a private
 * channel with manual acknowledgement, printing and acking each message. It stops once as many
 * messages have arrived as arguments were given.
 */
package com.ericsson.cms.neptune.rabbitmq.example;

import com.ericsson.cms.neptune.rabbitmq.service.MessageQueueService;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * Publishes its arguments to distribution.status, then prints and acks what arrives in distribution.status.aggregate.
 */
public final class DistributionStatusExample {

    public static void main(String[] args) throws Exception {
        MessageQueueService service = MessageQueueService.getInstance();
        for (String message : args) {
            service.publish("distribution.status", "example.status", message);
        }
        Channel channel = service.getChannel(false);
        // The count is args.length, so with no arguments await returns at once. Any message
        // already waiting in the queue also counts down.
        CountDownLatch received = new CountDownLatch(args.length);
        service.consume("distribution.status.aggregate", false, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                System.out.println("received: " + new String(body, StandardCharsets.UTF_8));
                // The delivery tag is acked on the same channel that received it, because tags
                // only have meaning on their own channel.
                service.ack(envelope.getDeliveryTag(), channel);
                received.countDown();
            }
        }, channel);
        received.await();
        // Closing the connection also closes the private channel and its consumer, which lets main
        // end.
        channel.getConnection().close();
    }
}
