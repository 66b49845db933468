/*
 * Sets up a durable topic exchange and a durable queue bound to it with the pattern "#", so the
 * queue gets a copy of every message published there, whatever its routing key. The channel serves
 * this one setup and is closed on return.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Declares the distribution status exchange and the queue that aggregates every status.
 */
public class AggregateDistributionStatusQueueDeclarer {

    public static final String DISTRIBUTION_STATUS_EXCHANGE = "distribution.status";
    public static final String AGGREGATE_QUEUE = "distribution.status.aggregate";

    public void declare(Connection connection) throws IOException, TimeoutException {
        try (Channel channel = connection.createChannel()) {
            channel.exchangeDeclare(DISTRIBUTION_STATUS_EXCHANGE, BuiltinExchangeType.TOPIC, true);
            // Durable, not exclusive and not auto-deleted. If the broker already holds this queue
            // with other properties, or another connection holds it exclusively, the call throws.
            channel.queueDeclare(AGGREGATE_QUEUE, true, false, false, null);
            channel.queueBind(AGGREGATE_QUEUE, DISTRIBUTION_STATUS_EXCHANGE, "#");
        }
    }
}
