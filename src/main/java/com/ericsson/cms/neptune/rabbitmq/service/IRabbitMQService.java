package com.ericsson.cms.neptune.rabbitmq.service;

import com.ericsson.cms.neptune.rabbitmq.util.IMQConfiguration;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.List;

/**
 * The RabbitMQ service: connection lifecycle, channels and the bypass bindings.
 */
public interface IRabbitMQService {

    void start();

    void stop();

    void recoverConnection();

    void updateExchangBinding(List<String> allComponents, List<String> byPassComponents);

    /**
     * @return the calling thread's shared channel
     */
    Channel getChannel();

    /**
     * @param threadSharedMode
     *            true for the calling thread's shared channel, false for a new channel that the caller releases
     */
    Channel getChannel(boolean threadSharedMode) throws IOException;

    boolean releaseChannel(Channel channel) throws IOException;

    /**
     * The policy is applied to each channel opened after the next start.
     */
    void addChannelConfigurationPolicy(ChannelConfiguationPolicy policy);

    IMQConfiguration getConfiguration();
}
