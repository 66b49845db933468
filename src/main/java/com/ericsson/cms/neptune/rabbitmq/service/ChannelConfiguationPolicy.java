package com.ericsson.cms.neptune.rabbitmq.service;

import com.rabbitmq.client.Channel;

import java.io.IOException;

/**
 * Configures each newly opened channel (prefetch with basicQos, say).
 */
public interface ChannelConfiguationPolicy {

    void configure(Channel channel) throws IOException;
}
