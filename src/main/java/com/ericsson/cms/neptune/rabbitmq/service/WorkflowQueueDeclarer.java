package com.ericsson.cms.neptune.rabbitmq.service;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Declares the workflow exchange and the bypass exchange and queue, and switches components in and out of bypass.
 */
public class WorkflowQueueDeclarer {

    public static final String WORKFLOW_EXCHANGE = "workflow";
    public static final String BYPASS_EXCHANGE = "workflow.bypass";
    public static final String BYPASS_QUEUE = "workflow.bypass";

    public void declare(Connection connection) throws IOException, TimeoutException {
        try (Channel channel = connection.createChannel()) {
            channel.exchangeDeclare(WORKFLOW_EXCHANGE, BuiltinExchangeType.DIRECT, true);
            channel.exchangeDeclare(BYPASS_EXCHANGE, BuiltinExchangeType.FANOUT, true);
            channel.queueDeclare(BYPASS_QUEUE, true, false, false, null);
            channel.queueBind(BYPASS_QUEUE, BYPASS_EXCHANGE, "");
        }
    }

    /**
     * Routes the workflow messages of each bypassed component to the bypass exchange, and stops routing those of
     * every other component there.
     */
    public void updateExchangeBinding(Channel channel, List<String> allComponents, List<String> byPassComponents) throws IOException {
        for (String component : byPassComponents) {
            channel.exchangeBind(BYPASS_EXCHANGE, WORKFLOW_EXCHANGE, component);
        }
        for (String component : allComponents) {
            if (!byPassComponents.contains(component)) {
                channel.exchangeUnbind(BYPASS_EXCHANGE, WORKFLOW_EXCHANGE, component);
            }
        }
    }
}
