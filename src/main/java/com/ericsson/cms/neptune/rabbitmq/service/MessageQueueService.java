/*
 * Gives callers one shared entry point for publishing, consuming and acknowledging RabbitMQ
 * messages. The first getInstance call builds the instance, and its constructor gets an
 * IRabbitMQService from MQServiceFactory and starts it; every later operation goes through that
 * same service object. Failures of type IOException or AlreadyClosedException are logged and
 * rethrown as ServiceNotReadyException, so callers see one unchecked failure type.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import com.ericsson.cms.neptune.rabbitmq.factory.MQServiceFactory;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class MessageQueueService {

    private static final String UTF_8 = "utf-8";

    private static final Logger logger = Logger.getLogger(MessageQueueService.class);

    private IRabbitMQService rabbitMQService;

    private static MessageQueueService instance;

    /**
     * Creating the instance also starts the RabbitMQ service, so the first call can fail with
     * whatever start throws.
     */
    public static MessageQueueService getInstance() {
        if (instance == null) {
            instance = new MessageQueueService();
        }
        return instance;
    }

    private MessageQueueService() {
        start();
    }

    public void start() {
        getRabbitMQService().start();
    }

    public void publish(String exchange, String routingKey, String message) {
        try {
            // Uses the thread-shared channel and the PERSISTENT_TEXT_PLAIN properties, which mark
            // the message persistent with a text/plain content type; the body is encoded as UTF-8.
            getChannel(true).basicPublish(exchange, routingKey, MessageProperties.PERSISTENT_TEXT_PLAIN, message.getBytes(Charset.forName(UTF_8)));
        } catch (IOException | AlreadyClosedException e) {
            logger.error("fail to publish message : [" + message + "] to MQ , exchange: " + exchange + " , routing key: " + routingKey, e);
            throw new ServiceNotReadyException("fail to publish message : [" + message + "] to RabbitMQ , exchange: " + exchange + " , routing key: " + routingKey,
                    e);
        }
    }

    public String consume(String queueName, boolean autoAck, Consumer consumer, Channel channel) {
        try {
            // A null channel makes the thread-shared channel stand in; the returned string is the
            // consumer tag from basicConsume.
            if (channel == null) {
                channel = getChannel(true);
            }
            return channel.basicConsume(queueName, autoAck, consumer);
        } catch (IOException | AlreadyClosedException e) {
            logger.error("fail to consume queue " + queueName, e);
            throw new ServiceNotReadyException("fail to consume queue " + queueName + "from RabbitMQ ", e);
        }
    }

    public void ack(Long deliveryTag, Channel channel) {
        try {
            // Acknowledges only this one delivery tag, since multiple is false; the tag must come
            // from the channel that delivered the message.
            channel.basicAck(deliveryTag, false);
        } catch (IOException | AlreadyClosedException e) {
            logger.error("fail to ack deliveryTag : " + deliveryTag);
            throw new ServiceNotReadyException("fail to deliveryTag " + deliveryTag + " in RabbitMQ", e);
        }
    }

    public Channel getChannel(boolean threadSharedMode) {
        try {
            return getRabbitMQService().getChannel(threadSharedMode);
        } catch (IOException | AlreadyClosedException e) {
            logger.error("fail to get channel ", e);
            throw new ServiceNotReadyException("fail to get channel", e);
        }
    }

    public void recoveryConnection() {
        getRabbitMQService().recoverConnection();
    }

    /**
     * Created on first use, so start, getChannel and recoveryConnection all act on the same
     * service object.
     */
    private IRabbitMQService getRabbitMQService() {
        if (rabbitMQService == null) {
            rabbitMQService = MQServiceFactory.createRabbitMQService();
        }
        return rabbitMQService;
    }

}
