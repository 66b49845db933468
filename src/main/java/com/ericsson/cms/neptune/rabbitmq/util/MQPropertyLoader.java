/*
 * Serves the RabbitMQ connection settings from a Properties object. The no-argument constructor
 * loads that object from rabbitmq.properties on the classpath; the other constructor takes one
 * handed in. Each getter reads and converts its key on every call: the node list becomes
 * addresses, the timeout an int and the flags booleans. Nothing is cached, so later edits to a
 * handed-in Properties object show in the next call. createSSLContext builds a TLS context from
 * the truststore file named in the same settings.
 */
package com.ericsson.cms.neptune.rabbitmq.util;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.ConnectionFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves the RabbitMQ settings, read from rabbitmq.properties on the classpath or handed in.
 */
public class MQPropertyLoader implements IMQConfiguration {

    public static final String PROPERTY_FILE = "rabbitmq.properties";
    public static final String NODES = "rabbitmq.nodes";
    public static final String USERNAME = "rabbitmq.username";
    public static final String PASSWORD = "rabbitmq.password";
    public static final String CONNECTION_TIMEOUT = "rabbitmq.connectionTimeout";
    public static final String TOPOLOGY_RECOVERY_ENABLED = "rabbitmq.topologyRecoveryEnabled";
    public static final String SSL_ENABLED = "rabbitmq.ssl.enabled";
    public static final String TRUSTSTORE = "rabbitmq.ssl.truststore";
    public static final String TRUSTSTORE_PASSWORD = "rabbitmq.ssl.truststorePassword";

    private final Properties properties;

    public MQPropertyLoader() {
        // The other constructor runs first so that the field exists before the file is loaded into
        // it. A missing or unreadable file surfaces as an IllegalStateException.
        this(new Properties());
        try (InputStream in = MQPropertyLoader.class.getClassLoader().getResourceAsStream(PROPERTY_FILE)) {
            if (in == null) {
                throw new IOException(PROPERTY_FILE + " is not on the classpath");
            }
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + PROPERTY_FILE, e);
        }
    }

    public MQPropertyLoader(Properties properties) {
        this.properties = properties;
    }

    /**
     * Parses the comma-separated host[:port] list and looks each host up.
     */
    @Override
    public List<Address> getNodeAddresses() throws UnknownHostException {
        // Splits the comma-separated list into host and optional port, so "localhost:1,
        // localhost:5672" yields two addresses.
        Address[] addresses = Address.parseAddresses(properties.getProperty(NODES));
        for (Address address : addresses) {
            // The lookup result is discarded. The call only makes an unresolvable host throw
            // UnknownHostException here, before any connection is tried.
            InetAddress.getByName(address.getHost());
        }
        return Arrays.asList(addresses);
    }

    @Override
    public String getUserName() {
        return properties.getProperty(USERNAME);
    }

    @Override
    public String getPassword() {
        return properties.getProperty(PASSWORD);
    }

    @Override
    public int getConnectionTimeOut() {
        // An absent key falls back to the client library's default connection timeout. A
        // non-numeric value throws NumberFormatException.
        return Integer.parseInt(properties.getProperty(CONNECTION_TIMEOUT, String.valueOf(ConnectionFactory.DEFAULT_CONNECTION_TIMEOUT)));
    }

    @Override
    public boolean isTopologyRecoveyEnabled() {
        // An absent key, or any text other than "true" in any case, gives false.
        return Boolean.parseBoolean(properties.getProperty(TOPOLOGY_RECOVERY_ENABLED));
    }

    @Override
    public boolean isSSLEnabled() {
        return Boolean.parseBoolean(properties.getProperty(SSL_ENABLED));
    }

    /**
     * Builds a TLS context that trusts the certificates of the truststore named in the settings.
     */
    public SSLContext createSSLContext() throws GeneralSecurityException, IOException {
        // An absent truststore password makes the store load with no password characters.
        char[] password = properties.getProperty(TRUSTSTORE_PASSWORD, "").toCharArray();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // The truststore is opened as a file-system path, not as a classpath resource, so a path
        // that does not exist throws FileNotFoundException.
        try (InputStream in = new FileInputStream(properties.getProperty(TRUSTSTORE))) {
            trustStore.load(in, password);
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate of its own and only
        // checks the server against the truststore.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }
}
