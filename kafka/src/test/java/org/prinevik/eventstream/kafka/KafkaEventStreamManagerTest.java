package org.prinevik.eventstream.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.AfterAll;
import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Test;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.ServerUtil;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * Against a real broker, in-process on a loopback port. The plugin comes from the stand-in Host's PluginManager;
 * its system-configured settings (here the broker) are those of the instance registered under its class name,
 * as the platform hands out a configured plugin.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KafkaEventStreamManagerTest {

    /**
     * One broker with one partition per topic by default.
     */
    static EmbeddedKafkaKraftBroker broker;
    static GenericApplicationContext context;
    static Felix felix;
    /**
     * The registered instance whose properties the plugin reads as its system-configured settings;
     * tests 3 and 4 change them to reconfigure the manager.
     */
    static KafkaEventStreamManager settings;
    /**
     * The instance the PluginManager hands out, separate from the settings instance.
     */
    static KafkaEventStreamManager manager;

    @BeforeAll
    static void start() throws Exception {
        broker = new EmbeddedKafkaKraftBroker(1, 1);
        // Starts the broker; its address string is only usable after this.
        broker.afterPropertiesSet();
        context = Host.createContext();
        felix = Host.startFramework(context);
        settings = new KafkaEventStreamManager();
        settings.setProperty(KafkaEventStreamManager.CONFIG_PROPERTY_KAFKA_BROKER, broker.getBrokersAsString());
        // Registered before getPlugin, so the plugin handed out sees these settings.
        felix.getBundleContext().registerService(KafkaEventStreamManager.class.getName(), settings, null);

        PluginManager pluginManager = context.getBean("pluginManager", PluginManager.class);
        manager = (KafkaEventStreamManager) pluginManager.getPlugin(KafkaEventStreamManager.class.getName());
        // Connects to the broker; the first test checks that this left the manager enabled.
        manager.init();
    }

    @AfterAll
    static void stop() throws Exception {
        // Teardown runs in the reverse order of setup, so the manager disconnects while the broker
        // is still running.
        if (manager != null) {
            manager.shutdown();
        }
        felix.stop();
        context.close();
        broker.destroy();
    }

    @Test
    @Order(1)
    void sentMessageArrivesAtListenerWithDataProfileAndUser() throws Exception {
        assertTrue(manager.isEnabled(), manager.toString());
        // The property options are JSON text; the check looks for the broker field's label.
        assertTrue(manager.getPropertyOptions().contains("\"label\" : \"Kafka Broker\""), manager.getPropertyOptions());

        WorkflowUserManager wum = context.getBean("workflowUserManager", WorkflowUserManager.class);
        CompletableFuture<String[]> received = new CompletableFuture<>();
        manager.createTopic("orders", 1, KafkaEventStreamManager.DEFAULT_REPLICATION_FACTOR);
        // The listener records the thread-bound profile and user along with the message, so the
        // test can see that they travelled with it.
        manager.listen("orders", "orders-group", (topic, key, data) -> received.complete(new String[] {
            topic, key, String.valueOf(data.get("item")), HostManager.getCurrentProfile(), wum.getCurrentUsername()}));

        // set after listen, so the listener thread can only get them from the message
        HostManager.setCurrentProfile("tenantA");
        // Bound to this thread and cleared in the finally block, so later tests on the same thread
        // do not inherit it.
        wum.setCurrentThreadUser("alice");
        try {
            // the consumer starts at the latest offset: send until its partition is assigned and one arrives
            for (int i = 0; i < 60 && !received.isDone(); i++) {
                // Up to 60 sends, each followed by a wait of up to one second; complete ignores
                // any message after the first.
                manager.send("orders", "k1", Map.of("item", "book"));
                try {
                    received.get(1, TimeUnit.SECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    // not yet
                }
            }
        } finally {
            // Reset to null, which undoes the profile set above.
            HostManager.setCurrentProfile(null);
            wum.clearCurrentThreadUser();
        }
        assertTrue(received.isDone(), "no message arrived");
        // The order is topic, key, data item, profile, user, as the listener builds the array.
        assertEquals("orders|k1|book|tenantA|alice", String.join("|", received.get()));

        manager.stop("orders", "orders-group");
        // stop removes the container registered for that topic and group pair from the static map.
        assertFalse(KafkaEventStreamManager.kafkaMessageListenerContainerMap.containsKey(manager.getListenerContainerKey("orders", "orders-group")));
    }

    @Test
    @Order(2)
    void kafkaLogLineComesBackThroughTheLogger() throws Exception {
        String className = "org.prinevik.example.Audit";
        CompletableFuture<LogRecord> logged = new CompletableFuture<>();
        // Completes only on this exact message and ignores any other record sent to this logger.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if ("audit via kafka".equals(record.getMessage())) {
                    logged.complete(record);
                }
            }
            @Override
            public void flush() {
            }
            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(className);
        logger.addHandler(handler);
        try {
            // Uses the same class name as the logger above; the assertions expect warn to travel
            // through a Kafka topic and back to that logger.
            KafkaLog log = new KafkaLog(className);
            for (int i = 0; i < 60 && !logged.isDone(); i++) {
                // Repeated like the send loop in the first test, because the log listener's
                // partition may not be assigned yet.
                log.warn("audit via kafka");
                try {
                    logged.get(1, TimeUnit.SECONDS);
                } catch (java.util.concurrent.TimeoutException e) {
                    // not yet
                }
            }
            assertTrue(logged.isDone(), "no log line came back");
            // warn maps to the java.util.logging level WARNING.
            assertEquals(java.util.logging.Level.WARNING, logged.get().getLevel());
            // written by the listener's thread, i.e. it went through the broker, not straight to the logger
            assertTrue(logged.get().getLongThreadID() != Thread.currentThread().getId());
            // The log listener is keyed by the per-server log topic and the log group.
            assertTrue(KafkaEventStreamManager.kafkaMessageListenerContainerMap.containsKey(
                    manager.getListenerContainerKey("prinevik-log-" + ServerUtil.getServerName(), KafkaLog.EVENT_STREAM_GROUP_LOG)));
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    @Order(3)
    void configMonitorPicksUpChangedSettings() throws Exception {
        // Two partitions, so a second consumer thread has a partition to take.
        manager.createTopic("settings", 2, KafkaEventStreamManager.DEFAULT_REPLICATION_FACTOR);
        manager.listen("settings", "settings-group", (topic, key, data) -> { });
        Object listenerKey = manager.getListenerContainerKey("settings", "settings-group");
        // Before the settings change, concurrency is 1.
        assertEquals(1, KafkaEventStreamManager.kafkaMessageListenerContainerMap.get(listenerKey).getConcurrency());

        // change the system-configured settings: the monitor (every 10 s) clears, re-inits and listens again
        settings.setProperty(KafkaEventStreamManager.CONFIG_PROPERTY_KAFKA_CONCURRENCY, "2");
        // 0 stands for no container yet, or the manager disabled while the monitor rebuilds it.
        int concurrency = 0;
        // Polls once a second for up to 45 seconds, which spans several monitor periods.
        for (int i = 0; i < 45 && concurrency != 2; i++) {
            Thread.sleep(1000);
            // Looked up again each time, because the clear and re-listen can leave the key absent
            // for a while or point it at a new container.
            ConcurrentMessageListenerContainer container = KafkaEventStreamManager.kafkaMessageListenerContainerMap.get(listenerKey);
            concurrency = (container != null && manager.isEnabled()) ? container.getConcurrency() : 0;
        }
        assertEquals(2, concurrency, manager.toString());
    }

    @Test
    @Order(4)
    void initConnectsOnceABrokerUnreachableAtFirstIsBack() {
        manager.shutdown(); // stops the config monitor: only these init calls run
        // A host under the reserved .invalid domain never resolves, so this init cannot reach a
        // broker.
        settings.setProperty(KafkaEventStreamManager.CONFIG_PROPERTY_KAFKA_BROKER, "broker.invalid:9092");
        manager.init();
        // A failed connection leaves the manager disabled instead of throwing.
        assertFalse(manager.isEnabled());
        settings.setProperty(KafkaEventStreamManager.CONFIG_PROPERTY_KAFKA_BROKER, broker.getBrokersAsString());
        // A second init on the same instance, with the real address restored, connects.
        manager.init();
        assertTrue(manager.isEnabled(), manager.toString());
    }

    @Test
    void loggedWarningKeepsItsThrowable() {
        String className = "org.prinevik.example.Failing";
        Logger logger = Logger.getLogger(className);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // SimpleFormatter prints the throwable's stack trace after the message, which the
        // assertion below looks for.
        StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
        logger.addHandler(handler);
        try {
            // Called directly with the level name "warn", so the broker is not involved.
            new KafkaLog(className).logToCommonsLogging(className, "warn", "failed", new IllegalStateException("disk full"));
            // StreamHandler buffers its output; flush writes it to out before out is read.
            handler.flush();
            assertTrue(out.toString().contains("java.lang.IllegalStateException: disk full"), out.toString());
        } finally {
            logger.removeHandler(handler);
        }
    }
}
