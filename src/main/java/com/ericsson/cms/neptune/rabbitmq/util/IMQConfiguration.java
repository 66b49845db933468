package com.ericsson.cms.neptune.rabbitmq.util;

import com.rabbitmq.client.Address;

import java.net.UnknownHostException;
import java.util.List;

/**
 * The settings of the RabbitMQ connection.
 */
public interface IMQConfiguration {

    /**
     * @throws UnknownHostException
     *             when a node's host does not resolve
     */
    List<Address> getNodeAddresses() throws UnknownHostException;

    String getUserName();

    String getPassword();

    /**
     * @return the connection timeout in milliseconds
     */
    int getConnectionTimeOut();

    boolean isTopologyRecoveyEnabled();

    boolean isSSLEnabled();
}
