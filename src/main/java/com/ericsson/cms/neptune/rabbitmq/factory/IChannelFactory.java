package com.ericsson.cms.neptune.rabbitmq.factory;

import com.rabbitmq.client.Channel;

import java.io.IOException;

/**
 * Hands out channels of one connection.
 */
public interface IChannelFactory {

    /**
     * @param threadSharedMode
     *            true for the calling thread's own channel, reused across calls; false for a new channel on every call
     */
    Channel getChannel(boolean threadSharedMode) throws IOException;

    /**
     * @return the channel that the calling thread holds, or null
     */
    Channel getChannel();

    /**
     * Forgets the channel where the calling thread holds it.
     */
    void removeChannel(Channel channel);
}
