/*
 * Builds the RabbitMQ service from settings read off the classpath. The private constructor leaves
 * only the static method, and each call returns a new service with its own loaded settings.
 */
package com.ericsson.cms.neptune.rabbitmq.factory;

import com.ericsson.cms.neptune.rabbitmq.service.IRabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.service.RabbitMQService;
import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;

/**
 * Creates the RabbitMQ service from the settings file rabbitmq.properties.
 */
public final class MQServiceFactory {

    private MQServiceFactory() {
    }

    public static IRabbitMQService createRabbitMQService() {
        return new RabbitMQService(new MQPropertyLoader());
    }
}
