/*
 * Owns one RabbitMQ connection and hands out channels through a ThreadLocalChannelFactory built on
 * it. The constructor configures the ConnectionFactory from MQPropertyLoader with automatic client
 * recovery turned off. start then connects to the configured node addresses, declares the workflow
 * and distribution-status queues, creates the channel factory and registers logging listeners.
 * stop closes the connection, drops the factory and clears started, and recoverConnection runs
 * stop and start under a lock when it finds the connection closed. A policy set with
 * addChannelConfigurationPolicy only reaches a factory that a later start creates.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import com.ericsson.cms.neptune.rabbitmq.factory.IChannelFactory;
import com.ericsson.cms.neptune.rabbitmq.factory.ThreadLocalChannelFactory;
import com.ericsson.cms.neptune.rabbitmq.util.IMQConfiguration;
import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.BlockedListener;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.log4j.Logger;

/**
 * The RabbitMQ Service. This is a centrlized service which will manage the RabbitMQ related resources such as Channels.
 * 
 * 
 */
public class RabbitMQService implements IRabbitMQService {
    // Logger
    private final static Logger LOGGER = Logger.getLogger(RabbitMQService.class);

    // The start/stop locker
    private Lock startLock = new ReentrantLock();

    // The channel factory
    private IChannelFactory channelFactory;

    // The connection
    private Connection connection;

    /**
     * Passed to each new ThreadLocalChannelFactory in start; it stays null unless
     * addChannelConfigurationPolicy was called first.
     */
    private ChannelConfiguationPolicy channelConfiguationPolicy;

    private MQPropertyLoader mqPropertyLoader;

    private ConnectionFactory connectionFactory;

    private WorkflowQueueDeclarer workflowQueueDeclarer = new WorkflowQueueDeclarer();
    private AggregateDistributionStatusQueueDeclarer distributionStatusDeclare = new AggregateDistributionStatusQueueDeclarer();

    /**
     * Indicate if the service is started
     */
    volatile boolean started = false;

    /**
     * Constructor.
     * 
     * @param porpertyLoader
     *            The MQ property loader.
     */
    public RabbitMQService(MQPropertyLoader porpertyLoader) {

        this(porpertyLoader, new ConnectionFactory());
    }

    public RabbitMQService(MQPropertyLoader porpertyLoader, ConnectionFactory connectionFactory) {
        this.mqPropertyLoader = porpertyLoader;
        this.connectionFactory = connectionFactory;
        initConnectionFactory();
    }

    /**
     * Start the service.
     */
    @PostConstruct
    @Override
    public void start() {
        // Returns at once when already started; recoverConnection calls stop first, which clears
        // the flag, so a reconnect really runs.
        if (started) {
            return;
        }
        List<Address> addresses = null;
        try {
            // A failed address lookup becomes an IllegalStateException before any connection is
            // opened, so nothing needs closing.
            addresses = mqPropertyLoader.getNodeAddresses();
        } catch (UnknownHostException ue) {
            String errorMessage = "Failed to get node addresses for RabbitMQ Service";
            LOGGER.error(errorMessage, ue);
            throw new IllegalStateException(errorMessage, ue);
        }

        // Initialize the connection
        try {
            this.connection = connectionFactory.newConnection(addresses);
            // Queue declarations run on the new connection before the channel factory exists. A
            // failure here propagates, closes the new connection and leaves started false.
            bindQueueDeclarersForConnection();

            // Initialized the channel factory
            this.channelFactory = new ThreadLocalChannelFactory(connection, channelConfiguationPolicy);
            addShutdownListener();
            addBlockedListener();
        } catch (IOException | TimeoutException ex) {
            // stop closes a connection that may already be open and clears connection and
            // channelFactory, so a failed start leaves started false and no half-built state.
            stop();
            throw new IllegalStateException("Cannot connect to  RabbitMQ service", ex);
        } catch (RuntimeException ex) {
            stop();
            throw ex;
        }
        // Set only after every step has succeeded; the field is volatile, so other threads that
        // check it see the update.
        started = true;
    }

    private void bindQueueDeclarersForConnection() {
        try {
            workflowQueueDeclarer.declare(connection);
            // Both declarers run on the same connection, in this order. A ServiceNotReadyException
            // passes through unchanged; any other error is logged at warn level with its cause and
            // replaced by an IllegalStateException.
            distributionStatusDeclare.declare(connection);
        } catch (ServiceNotReadyException e) {
            throw e;
        } catch (Exception e) {
            String errorMessage = "Cannot bind MQ declarer for current connection";
            LOGGER.warn(errorMessage, e);
            throw new IllegalStateException(errorMessage);
        }
    }

    @Override
    public void updateExchangBinding(List<String> allComponents, List<String> byPassComponents) {
        // Asks for a channel with threadSharedMode false and releases it in finally whatever the
        // outcome; getChannel can throw AlreadyClosedException here, before the try.
        Channel channel = this.getChannel(false);
        try {
            workflowQueueDeclarer.updateExchangeBinding(channel, allComponents, byPassComponents);
        } catch (AlreadyClosedException e) {
            // A closed channel or connection propagates to the caller, while any other binding
            // error is logged and swallowed.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Failed to create binding for bypass message", e);
        } finally {
            try {
                this.releaseChannel(channel);
            } catch (Exception e) {
                LOGGER.error("Failed to create binding for bypass message", e);
            }
        }

    }

    /**
     * Stop the RabbitMQ service.
     */
    @PreDestroy
    @Override
    public void stop() {

        // Close the connection
        if (this.connection != null && this.connection.isOpen()) {
            // Only an open connection is closed; a failed close is logged and does not stop the
            // state reset below.
            try {
                this.connection.close();
                LOGGER.debug("RabbitMQ connection is closed successfully!");
            } catch (Exception e) {
                LOGGER.warn("Cannot close RabbitMQ connection :" + e.getMessage(), e);
            }
        }

        started = false;

        // With both cleared, getChannel throws AlreadyClosedException until start succeeds again.
        this.connection = null;
        this.channelFactory = null;

        LOGGER.debug("RabbitMQService is stopped successfully!");
    }

    /**
     * Recover connection to RabbitMQ in a safe multi-thread way
     */
    @Override
    public void recoverConnection() {

        try {

            // The lock serializes recovery, so threads that hit a dead connection at the same
            // moment run stop and start one after another.
            startLock.lock();
            LOGGER.debug("Got lock to resetup connection:");
            // The calling thread's channel is released before the liveness check, so it is dropped
            // even when the connection turns out to be alive.
            cleanCurrentThreadOwnedChannel();

            // If another thread restored the connection while this one waited for the lock, the
            // connection is open again and no restart is done.
            if (isAliveConnection()) {

                LOGGER.debug("The connection has gone back normal now, skip the reset up");
                return;

            }
            stop();
            start();

            // Confirms that the new connection can give this thread an open channel; otherwise the
            // recovery call fails.
            validateCurrentThreadOwnedChannel();
            LOGGER.info("Reconnected to RabbitMQ, ready to work");

        } finally {
            startLock.unlock();
        }
    }

    private void validateCurrentThreadOwnedChannel() {
        // getChannel throws AlreadyClosedException when the factory is missing or the channel is
        // closed; a channel reported closed at this point also clears started.
        if (!this.getChannel().isOpen()) {
            started = false;
            throw new IllegalStateException("Failed to setup channel to RabbitMQ");
        }

    }

    private void cleanCurrentThreadOwnedChannel() {
        try {
            // Uses the factory's no-argument getChannel; a null factory, as after stop, means
            // there is nothing to release.
            Channel channel = channelFactory != null ? channelFactory.getChannel() : null;
            if (channel != null) {
                this.releaseChannel(channel);

            }
        } catch (ShutdownSignalException e) {
            // Errors here are only logged at debug level, so recovery carries on.
            LOGGER.debug("Channel is closed", e);
        } catch (Exception e) {
            LOGGER.debug("Faled to close current thread owned channel", e);
        }
    }

    private boolean isAliveConnection() {
        try {
            // Alive means a non-null connection whose isOpen is true; any exception from the check
            // counts as not alive.
            if (connection == null || !connection.isOpen()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            LOGGER.debug("got error when check the status of connection. Illegal Connection status. ", e);
            return false;
        }
    }

    /**
     * The connection factory initialization.
     */
    public void initConnectionFactory() {
        try {
            connectionFactory.setUsername(mqPropertyLoader.getUserName());
            connectionFactory.setPassword(mqPropertyLoader.getPassword());

            connectionFactory.setConnectionTimeout(mqPropertyLoader.getConnectionTimeOut());

            // With client automatic recovery off, a lost connection stays lost until
            // recoverConnection rebuilds it; topology recovery follows the loaded configuration.
            connectionFactory.setAutomaticRecoveryEnabled(false);
            connectionFactory.setTopologyRecoveryEnabled(mqPropertyLoader.isTopologyRecoveyEnabled());

            if (mqPropertyLoader.isSSLEnabled()) {
                // The SSL context comes from the property loader; any failure in this method, SSL
                // setup included, surfaces as an IllegalStateException from the constructor.
                connectionFactory.useSslProtocol(mqPropertyLoader.createSSLContext());
            }
        } catch (Exception e) {
            throw new IllegalStateException("ConnectionFactory initialize failed", e);
        }
    }

    private void addShutdownListener() {
        this.connection.addShutdownListener(new ShutdownListener() {
            // Keeps the connection that was current when the listener was registered, so the logs
            // name the connection that shut down even after a restart replaces the field.
            Connection conn = connection;

            @Override
            public void shutdownCompleted(ShutdownSignalException cause) {
                if (LOGGER.isDebugEnabled()) {
                    // A hard error is a connection-level shutdown; otherwise the signal's
                    // reference is the failing channel, cast to Channel for the message.
                    if (cause.isHardError()) {
                        if (cause.isInitiatedByApplication()) {
                            LOGGER.debug("RabbitMQ Connection[" + conn
                                    + "] is shutdown because of Connection error and the error is initialized by application.");
                        } else {
                            LOGGER.debug("RabbitMQ Connection[" + conn
                                    + "] is shutdown because of Connection error and the error is NOT initialized by application..");
                        }

                    } else {
                        Channel ch = (Channel) cause.getReference();
                        LOGGER.debug("RabbitMQ Connection[" + conn + "] is shutdown because of error on Channel [" + ch + "].");
                    }
                }
                // This info line is written for every shutdown, whatever the debug setting.
                LOGGER.info("RabbitMQ Connection[" + conn + "] is shutdown, reason:[" + cause.getReason() + "]; cause: " + cause.getCause());
            }
        });
    }

    private void addBlockedListener() {

        this.connection.addBlockedListener(new BlockedListener() {

            @Override
            public void handleBlocked(String reason) throws IOException {
                // When the broker blocks the connection, for example under a resource alarm, this
                // only logs it; nothing here pauses publishing.
                LOGGER.error("RabbitMQ Connection is blocked. The reason is " + reason);

            }

            @Override
            public void handleUnblocked() throws IOException {
                LOGGER.warn("RabbitMQ Connection is unblocked..");
            }
        });
    }

    @Override
    public Channel getChannel() {
        // The no-argument form always asks for the thread-shared channel.
        return this.getChannel(true);
    }

    @Override
    public Channel getChannel(boolean threadSharedMode) {
        Channel channel = null;
        try {
            // An IOException from the factory is logged and treated the same as a missing channel.
            channel = channelFactory != null ? channelFactory.getChannel(threadSharedMode) : null;
        } catch (IOException e) {
            LOGGER.warn("Fail to get Channel due to " + e.getMessage(), e);
        }
        if (channel != null && channel.isOpen()) {
            return channel;
        } else {
            // Every failure case becomes the same AlreadyClosedException, built from a non-hard
            // signal that the application did not start and that has no reason;
            // MessageQueueService.getChannel catches this type.
            throw new AlreadyClosedException(new ShutdownSignalException(false, false, null, null), new IllegalStateException(
                    "Cannot find channel, connection is closed."));
        }
    }

    /**
     * @param connection
     *            The connection to set.
     */
    public void setConnection(Connection connection) {
        // Replaces only the connection field; channelFactory and started are left as they are.
        this.connection = connection;
    }

    @Override
    public void addChannelConfigurationPolicy(ChannelConfiguationPolicy policy) {
        this.channelConfiguationPolicy = policy;
    }

    @Override
    public IMQConfiguration getConfiguration() {
        // The property loader also serves as the configuration view.
        return mqPropertyLoader;
    }

    @Override
    public boolean releaseChannel(Channel channel) throws IOException {

        try {
            if (channelFactory != null) {
                // The channel is removed from the factory before it is closed; errors from either
                // step are logged, not thrown.
                channelFactory.removeChannel(channel);
            }

            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
            LOGGER.error("Errors while close current channel.", e);
        }
        // Returns false whether or not the release succeeded.
        return false;
    }
}
