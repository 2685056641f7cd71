package org.prinevik.eventstream.kafka;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * The start with a broker: a real Kafka broker in-process on a loopback port (unless -Dwflow.kafkaBroker names one);
 * the stand-in Host's context and PluginManager hand out KafkaEventStreamManager, whose init() connects to it.
 * It then sends one message to itself on prinevik-topic, prints it as received, and runs until stopped.
 */
public class KafkaStart {

    public static void main(String[] args) throws Exception {
        // a broker already named by -Dwflow.kafkaBroker is used as it is; else one is started here
        EmbeddedKafkaKraftBroker broker = null;
        if (System.getProperty("wflow.kafkaBroker") == null) {
            broker = new EmbeddedKafkaKraftBroker(1, 1);
            broker.afterPropertiesSet();
            System.setProperty("wflow.kafkaBroker", broker.getBrokersAsString());
        }

        GenericApplicationContext context = Host.createContext();
        PluginManager pluginManager = context.getBean("pluginManager", PluginManager.class);
        KafkaEventStreamManager manager = (KafkaEventStreamManager) pluginManager.getPlugin(KafkaEventStreamManager.class.getName());
        manager.init();
        System.out.println("Kafka broker " + System.getProperty("wflow.kafkaBroker") + ", event stream enabled: " + manager.isEnabled());

        String topic = KafkaEventStreamManager.DEFAULT_TOPIC;
        CountDownLatch received = new CountDownLatch(1);
        manager.createTopic(topic, 1, KafkaEventStreamManager.DEFAULT_REPLICATION_FACTOR);
        manager.listen(topic, KafkaEventStreamManager.DEFAULT_GROUP_ID, (t, key, data) -> {
            if (received.getCount() > 0) {
                System.out.println("Received from " + t + ": " + key + " " + data);
                received.countDown();
            }
        });
        // the listener starts at the latest offset: send until it is assigned and one arrives
        while (!received.await(1, java.util.concurrent.TimeUnit.SECONDS)) {
            manager.send(topic, "hello", Map.of("message", "hello from the stand-in host"));
        }
        System.out.println("Running; Ctrl-C to stop");
        EmbeddedKafkaKraftBroker started = broker;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            manager.shutdown();
            if (started != null) {
                started.destroy();
            }
        }));
        Thread.currentThread().join();
    }
}
