/*
 * Opens channels on one connection and runs the optional policy on each new one. The shared
 * channel of each thread is kept in a ThreadLocal, which getChannel(true) fills or refills,
 * getChannel() reads and removeChannel clears. Nothing here closes a channel.
 */
package com.ericsson.cms.neptune.rabbitmq.factory;

import com.ericsson.cms.neptune.rabbitmq.service.ChannelConfiguationPolicy;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

/**
 * Channel factory that keeps one shared channel per thread, opened on first use or when the held one is closed.
 */
public class ThreadLocalChannelFactory implements IChannelFactory {

    private final Connection connection;

    private final ChannelConfiguationPolicy channelConfiguationPolicy;

    private final ThreadLocal<Channel> threadChannel = new ThreadLocal<Channel>();

    public ThreadLocalChannelFactory(Connection connection, ChannelConfiguationPolicy channelConfiguationPolicy) {
        this.connection = connection;
        this.channelConfiguationPolicy = channelConfiguationPolicy;
    }

    @Override
    public Channel getChannel(boolean threadSharedMode) throws IOException {
        // Non-shared channels are never stored, so only their caller holds them.
        if (!threadSharedMode) {
            return openChannel();
        }
        Channel channel = threadChannel.get();
        // A stored channel that has since closed, for example because its connection dropped, is
        // replaced rather than handed back.
        if (channel == null || !channel.isOpen()) {
            channel = openChannel();
            threadChannel.set(channel);
        }
        return channel;
    }

    @Override
    public Channel getChannel() {
        return threadChannel.get();
    }

    @Override
    public void removeChannel(Channel channel) {
        // Reference identity is checked, so a non-shared channel, or a channel held by another
        // thread, leaves this thread's slot untouched.
        if (channel != null && channel == threadChannel.get()) {
            threadChannel.remove();
        }
    }

    private Channel openChannel() throws IOException {
        Channel channel = connection.createChannel();
        if (channelConfiguationPolicy != null) {
            channelConfiguationPolicy.configure(channel);
        }
        return channel;
    }
}
