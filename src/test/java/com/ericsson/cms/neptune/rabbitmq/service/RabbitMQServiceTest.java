/*
 * Integration tests for RabbitMQService against a live broker. Each test reads its own copy of
 * rabbitmq.properties, so it can change settings before building the service, and tearDown stops
 * any service the test built. The tests cover failed starts followed by a good one, shared versus
 * new channels and their release, channel policies, stop then start, bypass bindings, and TLS
 * setup from a truststore.
 */
package com.ericsson.cms.neptune.rabbitmq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.neptune.rabbitmq.util.MQPropertyLoader;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs against the RabbitMQ node of rabbitmq.properties (localhost). */
public class RabbitMQServiceTest {

    private Properties settings;
    private RabbitMQService service;

    @Before
    public void setUp() throws Exception {
        settings = new Properties();
        // Reads the same file the no-argument loader reads, but into a Properties object the test
        // can edit.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("rabbitmq.properties")) {
            settings.load(in);
        }
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.stop();
        }
    }

    @Test
    public void failedStartsLeaveServiceRestartable() throws Exception {
        // First attempt: the .invalid host cannot resolve and the password is wrong, so start is
        // expected to fail with IllegalStateException.
        settings.setProperty(MQPropertyLoader.NODES, "no-such-node.invalid:5672");
        settings.setProperty(MQPropertyLoader.PASSWORD, "wrong");
        List<Connection> opened = new ArrayList<>();
        // Records a connection only after super.newConnection returns, so failed attempts add
        // nothing and opened.get(0) is the first connection that opened.
        ConnectionFactory connectionFactory = new ConnectionFactory() {
            @Override
            public Connection newConnection(List<Address> addrs) throws IOException, TimeoutException {
                Connection connection = super.newConnection(addrs);
                opened.add(connection);
                return connection;
            }
        };
        service = new RabbitMQService(new MQPropertyLoader(settings), connectionFactory);
        assertThrows(IllegalStateException.class, service::start);

        // Second attempt: the nodes are resolvable, but with the password still wrong start is
        // expected to fail again.
        settings.setProperty(MQPropertyLoader.NODES, "localhost:1, localhost:5672");
        assertThrows(IllegalStateException.class, service::start);

        // With the password fixed on the factory, connecting can succeed, so the next failure can
        // only come from declaring the topology.
        connectionFactory.setPassword("guest");
        // Another client holds the aggregate queue exclusively, so the declarer fails on the new connection.
        try (Connection other = new ConnectionFactory().newConnection(); Channel channel = other.createChannel()) {
            channel.queueDelete("distribution.status.aggregate");
            // Redeclares the queue as exclusive to connection other. The service's durable
            // declaration of the same name is then refused on its new connection.
            channel.queueDeclare("distribution.status.aggregate", false, true, false, null);
            assertThrows(IllegalStateException.class, service::start);
        }
        // Before the third attempt failed, it had opened a connection; that connection is expected
        // to be closed, not leaked.
        assertFalse(opened.get(0).isOpen());
        // Leaving the try closed connection other, and with it its exclusive queue, so this start
        // is expected to succeed.
        service.start();
        assertTrue(service.getChannel().isOpen());
    }

    @Test
    public void channelsAreSharedPerThreadOrNew() throws Exception {
        service = new RabbitMQService(new MQPropertyLoader(settings));
        service.start();
        Channel shared = service.getChannel(true);
        assertSame(shared, service.getChannel(true));
        // Another thread is expected to get its own shared channel.
        assertNotSame(shared, CompletableFuture.supplyAsync(() -> service.getChannel(true)).get());

        Channel own = service.getChannel(false);
        assertNotSame(own, service.getChannel(false));
        assertNotSame(shared, own);
        // Releasing a non-shared channel is expected to close it.
        service.releaseChannel(own);
        assertFalse(own.isOpen());

        // Releasing the shared channel is expected to close it too, so the next getChannel(true)
        // opens a replacement.
        service.releaseChannel(shared);
        assertFalse(shared.isOpen());
        assertNotSame(shared, service.getChannel(true));
    }

    @Test
    public void policyConfiguresEveryChannelOpenedAfterStart() throws Exception {
        List<Channel> configured = new ArrayList<>();
        service = new RabbitMQService(new MQPropertyLoader(settings));
        // The policy is added before start, because the interface applies it only to channels
        // opened after the next start.
        service.addChannelConfigurationPolicy(channel -> {
            channel.basicQos(5);
            configured.add(channel);
        });
        service.start();
        // Expects exactly these two channels, in call order, so channels that start opens for its
        // own setup must not pass through the policy.
        assertEquals(Arrays.asList(service.getChannel(true), service.getChannel(false)), configured);
    }

    @Test
    public void stopClosesConnectionAndStartReopens() {
        service = new RabbitMQService(new MQPropertyLoader(settings));
        service.start();
        Channel channel = service.getChannel(true);
        service.stop();
        assertFalse(channel.getConnection().isOpen());
        // After stop, the connection is closed, so opening a new channel is expected to throw
        // AlreadyClosedException.
        assertThrows(AlreadyClosedException.class, () -> service.getChannel(false));

        service.start();
        assertTrue(service.getChannel(true).isOpen());
    }

    @Test
    public void bypassBindingsSwitchComponents() throws Exception {
        service = new RabbitMQService(new MQPropertyLoader(settings));
        service.start();
        Channel channel = service.getChannel(true);
        // Empties the bypass queue so that bypassed sees only its own probe messages.
        channel.queuePurge("workflow.bypass");
        List<String> all = Arrays.asList("test.encoder", "test.packager");

        // Only encoder is bypassed, so only its probe reaches the bypass queue.
        service.updateExchangBinding(all, Arrays.asList("test.encoder"));
        assertTrue(bypassed(channel, "test.encoder"));
        assertFalse(bypassed(channel, "test.packager"));

        // Swapping the list is expected to unbind encoder and bind packager, through
        // WorkflowQueueDeclarer.updateExchangeBinding.
        service.updateExchangBinding(all, Arrays.asList("test.packager"));
        assertFalse(bypassed(channel, "test.encoder"));
        assertTrue(bypassed(channel, "test.packager"));
    }

    @Test
    public void sslUsesTruststoreAndFailsWithoutOne() {
        settings.setProperty(MQPropertyLoader.SSL_ENABLED, "true");
        // Points at the JDK's default trust store, opened with its stock password.
        settings.setProperty(MQPropertyLoader.TRUSTSTORE, System.getProperty("java.home") + "/lib/security/cacerts");
        settings.setProperty(MQPropertyLoader.TRUSTSTORE_PASSWORD, "changeit");
        ConnectionFactory connectionFactory = new ConnectionFactory();
        // start is never called, so only the construction of the service sets TLS on the given
        // factory.
        new RabbitMQService(new MQPropertyLoader(settings), connectionFactory);
        assertTrue(connectionFactory.isSSL());

        settings.setProperty(MQPropertyLoader.TRUSTSTORE, "missing-truststore.p12");
        // A truststore file that does not exist is expected to fail construction with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new RabbitMQService(new MQPropertyLoader(settings)));
    }

    private static boolean bypassed(Channel channel, String component) throws Exception {
        // Publishes with the component as routing key. The message reaches the bypass queue only
        // if the bypass exchange is bound for that key, and basicGet with auto-ack removes it so
        // the next probe starts from an empty queue.
        channel.basicPublish("workflow", component, null, component.getBytes());
        return channel.basicGet("workflow.bypass", true) != null;
    }
}
