package org.prinevik.eventstream.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SaslConfigs;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.security.plain.PlainLoginModule;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.commons.util.HostManager;
import org.prinevik.commons.util.LogUtil;
import org.prinevik.commons.util.PluginThread;
import org.prinevik.eventstream.EventStreamManager;
import org.prinevik.eventstream.EventStreamMessageListener;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.plugin.base.SystemConfigurablePlugin;
import org.prinevik.workflow.model.service.WorkflowUserManager;
import org.prinevik.workflow.util.WorkflowUtil;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaAdmin;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.support.SendResult;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;
import org.springframework.kafka.support.serializer.JsonDeserializer;
import org.springframework.kafka.support.serializer.JsonSerializer;

@SuppressWarnings("rawtypes")
public class KafkaEventStreamManager extends ExtDefaultPlugin implements EventStreamManager, SystemConfigurablePlugin  {
    private static final AtomicBoolean stopConfigMonitor = new AtomicBoolean(false);
    
    public static final String CONFIG_PROPERTY_KAFKA_BROKER = "kafkaBroker";
    public static final String CONFIG_PROPERTY_KAFKA_CONCURRENCY = "kafkaConcurrency";
    public static final String CONFIG_PROPERTY_KAFKA_SECURITY_PROTOCOL = "kafkaSecurity";
    public static final String CONFIG_PROPERTY_KAFKA_SASL_USERNAME = "kafkaUsername";
    public static final String CONFIG_PROPERTY_KAFKA_SASL_PASSWORD = "kafkaPassword";
    public static final String SYSTEM_PROPERTY_PREFIX = "wflow.";
    
    public static final String DATA_KEY_HOST_PROFILE = "prinevikProfile";
    public static final String DATA_KEY_CURRENT_USER = "prinevikUsername";
    
    public static String KAFKA_BROKER = "localhost:9092";
    public static String DEFAULT_GROUP_ID = "prinevik-default";
    public static String DEFAULT_TOPIC = "prinevik-topic";
    public static int DEFAULT_PARTITIONS = 10;
    public static short DEFAULT_REPLICATION_FACTOR = (short) -1;
    
    static PluginThread configMonitorThread;
    static String kafkaClusterId;
    static KafkaAdmin kafkaAdmin;
    static KafkaTemplate<String, Map> kafkaTemplate;
    static ConcurrentKafkaListenerContainerFactory kafkaListenerContainerFactory;
    static Map<String, Object> configProperties;
    static final Map<MultiKey, ConcurrentMessageListenerContainer> kafkaMessageListenerContainerMap = Collections.synchronizedMap(new HashMap<>());
    static final Map<MultiKey, EventStreamMessageListener> eventStreamMessageListenerMap = Collections.synchronizedMap(new HashMap<>());
    
    /**
     * Retrieves a Kafka configuration property from system properties if it exists, else from plugin property settings.
     * @param property The configuration property key.
     * @return The configuration property value.
     */
    protected String getConfigProperty(String property) {
        String systemPropertyName = SYSTEM_PROPERTY_PREFIX + property;
        String value = System.getProperty(systemPropertyName);
        if (value == null && configProperties != null) {
            value = (String) configProperties.get(property);
        }
        return value;
    }
    
    /**
     * Checks if the Kafka configuration properties have been modified.
     */
    public boolean configModified() {
        Map<String, Object> pluginProperties = loadConfigProperties();
        boolean modified = (configProperties == null || !configProperties.equals(pluginProperties));
        configProperties = pluginProperties;
        return modified;
    }

    /**
     * Loads the configuration properties from the plugin settings.
     * @return Kafka plugin configuration properties in map format.
     */
    protected Map<String, Object> loadConfigProperties() {
        Map<String, Object> orderedProperties = new ListOrderedMap();
        PluginManager pluginManager = (PluginManager)WorkflowUtil.getApplicationContext().getBean("pluginManager");
        SystemConfigurablePlugin plugin = (SystemConfigurablePlugin)pluginManager.getPlugin(getClassName());
        if (plugin != null) {
            Map<String, Object> pluginProperties = plugin.getProperties();
            if (pluginProperties != null && !pluginProperties.isEmpty()) {
                orderedProperties = new ListOrderedMap();
                orderedProperties.putAll(pluginProperties);
            }
        }
        return orderedProperties;
    }
    
	/**
     * Initializes the Kafka event stream.
     */
	public void init() {
		if (!HostManager.isVirtualHostEnabled()) {
            configProperties = loadConfigProperties();
            String broker = getConfigProperty(CONFIG_PROPERTY_KAFKA_BROKER);
            if (kafkaClusterId == null && broker != null && !broker.isEmpty()) {
                LogUtil.info(getClass().getName(), "KafkaEventStreamManager initializing: " + broker);

                kafkaAdmin = initKafkaAdmin();
                kafkaClusterId = kafkaAdmin.clusterId();
                
                if (kafkaClusterId != null) {
                    kafkaTemplate = initKafkaTemplate();
                    kafkaListenerContainerFactory = initKafkaListenerContainerFactory();
                    LogUtil.info(getClass().getName(), "KafkaEventStreamManager initialized: " + broker + ", " + kafkaClusterId);
                }
            }
            initConfigMonitorThread();
		}
	}
    
    /**
     * Initializes the configuration monitor thread to detect changes to Kafka configuration.
     */
    protected void initConfigMonitorThread() {
        if (configMonitorThread == null) {
            configMonitorThread = new PluginThread(() -> {
                while(!stopConfigMonitor.get()) {
                    try {
                        if (configModified() || kafkaClusterId == null) {
                            if (kafkaClusterId == null) {
                                init();
                                if (isEnabled() && !eventStreamMessageListenerMap.isEmpty()) {
                                    eventStreamMessageListenerMap.forEach((key, listener) -> {
                                        String topic = (String) key.getKey(0);
                                        String group = (String) key.getKey(1);
                                        listen(topic, group, listener);
                                    });
                                }

                            } else {
                                LogUtil.info(getClass().getName(), "KafkaEventStreamManager configuration changes detected");

                                Map<MultiKey, EventStreamMessageListener> currentEventStreamMessageListenerMap = Collections.synchronizedMap(new HashMap<>(eventStreamMessageListenerMap));
                                clear();
                                if (isEnabled()) {
                                    init();
                                    currentEventStreamMessageListenerMap.forEach((key, listener) -> {
                                        String topic = (String) key.getKey(0);
                                        String group = (String) key.getKey(1);
                                        listen(topic, group, listener);
                                    });
                                } else {
                                    eventStreamMessageListenerMap.putAll(currentEventStreamMessageListenerMap);
                                }
                            }
                        }
                        long interval = 10000;
                        Thread.sleep(interval);
                    } catch(Exception ex) {
                        if (!(ex instanceof InterruptedException)) {
                            LogUtil.error(getClass().getName(), ex, "Error in config monitor thread: " + ex.getMessage());
                        }
                    }
                }
            });
            configMonitorThread.setName("Kafka-Config-Monitor");
            configMonitorThread.setDaemon(true);
            configMonitorThread.start();
            LogUtil.info(getClass().getName(), "KafkaEventStreamManager configuration monitor thread started");
        }
    }
    
    /**
     * Retrieves the Kafka configuration properties in map format.
     * @param config Map of properties that have been pre-populated.
     * @return Returns the map of Kafka configuration properties.
     */
    protected Map initKafkaConfig(Map config) {
        if (config == null) {
            config = new HashMap();
        }
        
        String broker = getConfigProperty(CONFIG_PROPERTY_KAFKA_BROKER);
        if (broker != null && !broker.isEmpty()) {
            config.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, broker);
        }
        
        String security = getConfigProperty(CONFIG_PROPERTY_KAFKA_SECURITY_PROTOCOL);
        String username = getConfigProperty(CONFIG_PROPERTY_KAFKA_SASL_USERNAME);
        String password = getConfigProperty(CONFIG_PROPERTY_KAFKA_SASL_PASSWORD);
        if (security != null && !security.isEmpty() && username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
            config.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, security);
            config.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
            config.put(SaslConfigs.SASL_JAAS_CONFIG, String.format("%s required username=\"%s\" password=\"%s\";",
                    PlainLoginModule.class.getName(), username, password));
        }
        
        return config;
    }
    
	/**
     * Initializes the Kafka Admin API.
     * @return A KafkaAdmin bean for creating the API client for Admin operations.
     */
	protected KafkaAdmin initKafkaAdmin() {
        Map config = initKafkaConfig(new HashMap());
        KafkaAdmin admin = new KafkaAdmin(config);
        admin.setOperationTimeout(10);
        return admin;
	}
    
    /**
     * Initializes the Kafka Producer Factory for sending messages to Kafka topic.
     * @return A ProducerFactory bean for creating the API client for producer operations.
     */
    protected ProducerFactory<String, Map> initProducerFactory() {
        Map config = initKafkaConfig(new HashMap());
        config.putAll(Map.of(
            ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class,
            ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, JsonSerializer.class
        ));
        return new DefaultKafkaProducerFactory<>(config);
    }
    
	/**
     * Initializes the Kafka Template for sending messages to Kafka topic.
     * @return A KafkaTemplate bean for creating the API client for producer operations.
     */
	protected KafkaTemplate<String, Map> initKafkaTemplate() {
		KafkaTemplate<String, Map> template = new KafkaTemplate<>(initProducerFactory());
        template.setCloseTimeout(Duration.ofSeconds(30));
        return template;
	}

    /**
     * Initializes the Kafka Consumer Factory for listening for messages from Kafka topic.
     * @return A ConsumerFactory bean for creating the API client for consumer operations.
     */
    protected ConsumerFactory<String, Map> initConsumerFactory() {
        Map config = initKafkaConfig(new HashMap());
        config.putAll(Map.of(
            ConsumerConfig.GROUP_ID_CONFIG, DEFAULT_GROUP_ID,
            ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false,
            ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class,
            ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ErrorHandlingDeserializer.class,
            "spring.deserializer.value.delegate.class", JsonDeserializer.class
        ));
        return new DefaultKafkaConsumerFactory<>(config);
    }
    
	/**
     * Initializes the Kafka Listener Container Factory for listening for messages from Kafka topic.
     * @return The ConcurrentKafkaListenerContainerFactory bean for creating the API client for consumer operations.
     */
	protected ConcurrentKafkaListenerContainerFactory initKafkaListenerContainerFactory() {
		ConcurrentKafkaListenerContainerFactory listenerContainerFactory = new ConcurrentKafkaListenerContainerFactory<>();
        listenerContainerFactory.setConsumerFactory(initConsumerFactory());
        return listenerContainerFactory;
	}
    
    /**
     * Initializes the ConcurrentMessageListenerContainer to start listening for messages from Kafka topic.
     * @param topic The topic to listen to.
     * @param group The group handling the topic.
     * @param concurrency The number of threads to handling the listener.
     * @param listener The message listener object.
     * @return The ConcurrentMessageListenerContainer instance.
     */
	protected ConcurrentMessageListenerContainer initConcurrentMessageListenerContainer(String topic, String group, int concurrency, MessageListener listener) {
		ConcurrentMessageListenerContainer messageListenerContainer = (ConcurrentMessageListenerContainer) kafkaListenerContainerFactory.createContainer(topic);
		messageListenerContainer.getContainerProperties().setMessageListener(listener);
		messageListenerContainer.getContainerProperties().setGroupId(group);
        messageListenerContainer.getContainerProperties().setAckMode(ContainerProperties.AckMode.MANUAL_IMMEDIATE);
        messageListenerContainer.setBeanName(group);
        messageListenerContainer.setConcurrency(concurrency);
        messageListenerContainer.start();
		return messageListenerContainer;
	}

    @Override
    public void clear() {
        if (kafkaMessageListenerContainerMap != null) {
            String id = kafkaClusterId;
            kafkaClusterId = null;
            kafkaAdmin = null;
            
            if (kafkaTemplate != null) {
                kafkaTemplate.flush();
                kafkaTemplate.destroy();
                kafkaTemplate.getProducerFactory().reset();
            }
            kafkaTemplate = null;
            
            kafkaMessageListenerContainerMap.forEach((key, container) -> container.stop());
            kafkaMessageListenerContainerMap.clear();
            
            eventStreamMessageListenerMap.clear();
            
            LogUtil.info(getClass().getName(), "KafkaEventStreamManager clear: " + id);
        }
    }

    @Override
    public void shutdown() {
        if (configMonitorThread != null) {
            stopConfigMonitor.set(true);
            configMonitorThread.interrupt();
        }
        clear();
    }
    
    @Override
    public boolean isEnabled() {
        boolean isMultiTenant = HostManager.isVirtualHostEnabled();
        String broker = getConfigProperty(CONFIG_PROPERTY_KAFKA_BROKER);
        return !isMultiTenant && broker != null && !broker.isEmpty() && kafkaClusterId != null;
    }
    
    /**
     * Helper method to create a topic using defaults of the plugin.
     * @param topic The name of the topic to be created.
     * @see createTopic(topic, partitions, replicationFactor)
     */
    public void createTopic(String topic) {
        createTopic(topic, DEFAULT_PARTITIONS, DEFAULT_REPLICATION_FACTOR);
    }
    
    /**
     * Creates and initializes a Kafka Topic.
     * @param topic The name of the topic to create.
     * @param partitions The partitions split for topic.
     * @param replicationFactor The replication factor that broker need to adhere for all partition.
     */
    public void createTopic(String topic, int partitions, short replicationFactor) {
        NewTopic newTopic = new NewTopic(topic, partitions, replicationFactor);
        Collection<NewTopic> topics =  new ArrayList<NewTopic>();
        topics.add(newTopic);
        
        try (AdminClient client = AdminClient.create(kafkaAdmin.getConfigurationProperties())) {
            CreateTopicsResult result = client.createTopics(topics);
            try {
                result.all().get();
                LogUtil.info(KafkaEventStreamManager.class.getName(), "Created topic " + newTopic);
            } catch (InterruptedException | ExecutionException ex) {
                if (ex.getCause() instanceof TopicExistsException) {
                    LogUtil.warn(KafkaEventStreamManager.class.getName(), "Topic " + newTopic + " already exists");
                } else {
                    LogUtil.error(KafkaEventStreamManager.class.getName(), ex, "Error creating topic " + newTopic);
                }
            }
        }
    }
    
    /**
     * Sends data out to the Kafka stream.
     * @param topic The topic to send the data to.
     * @param key The key used by the message.
     * @param data The data payload to send.
     * @see EventStreamManager#send(java.lang.String, java.lang.String, java.util.Map) 
     */
    @Override
    public void send(String topic, String key, Map data) {
        
        // set host profile and user details
        String profile = HostManager.getCurrentProfile();
        Map newData = new HashMap(data);
        newData.put(DATA_KEY_HOST_PROFILE, profile);
        WorkflowUserManager wum = (WorkflowUserManager) WorkflowUtil.getApplicationContext().getBean("workflowUserManager");
        String username = wum.getCurrentUsername();
        newData.put(DATA_KEY_CURRENT_USER, username);
        
        CompletableFuture<SendResult<String, Map>> future = kafkaTemplate.send(topic, key, newData);
        future.whenComplete((result, ex) -> {
            if (ex == null) {
                if (!KafkaLog.EVENT_STREAM_KEY_LOG.equals(key)) {
                    LogUtil.info(KafkaEventStreamManager.class.getName(), "Sent key [" + key + "] data [" + newData + "] to topic [" + topic + "]");
                }
            } else {
                LogUtil.error(KafkaEventStreamManager.class.getName(), ex, ex.getMessage());
            }
        });
    }

    /**
     * Start listening for messages from the Kafka stream, with concurrency from plugin settings.
     * @param topic The topic to listen for messages in.
     * @param group The group to listen for messages for.
     * @param listener The EventStreamMessageListener to handle the message when found.
     * @see EventStreamManager#listen(java.lang.String, java.lang.String, org.prinevik.eventstream.EventStreamMessageListener) 
     */
    @Override
    public void listen(String topic, String group, EventStreamMessageListener listener) {
        int concurrency = 1;
        String concurrencyStr = getConfigProperty(CONFIG_PROPERTY_KAFKA_CONCURRENCY);
        if (concurrencyStr != null) {
            try {
                concurrency = Integer.parseInt(concurrencyStr);
            } catch (NumberFormatException e) {}
        }
        listen(topic, group, listener, concurrency);
    }
    
    /**
     * Start listening for messages from the Kafka stream, with custom concurrency.
     * @param topic The topic to listen for messages in.
     * @param group The group to listen for messages for.
     * @param listener The EventStreamMessageListener to handle the message when found.
     * @param concurrency Number of threads to handle the listener.
     */
    public void listen(String topic, String group, EventStreamMessageListener listener, int concurrency) {
        MultiKey listenerKey = getListenerContainerKey(topic, group);
        if (!kafkaMessageListenerContainerMap.containsKey(listenerKey)) {
            AcknowledgingMessageListener<Object, Object> kafkaMessageListener = new AcknowledgingMessageListener<>() {
                @Override
                public void onMessage(ConsumerRecord<Object, Object> consumerRecord, Acknowledgment acknowledgment) {
                    //process the consumer record
                    String topic = consumerRecord.topic();
                    Object keyObj = consumerRecord.key();
                    String key = (keyObj != null) ? keyObj.toString() : null;
                    Map data = (Map) consumerRecord.value();
                    
                    // set host profile and user
                    String profile = (String) data.get(DATA_KEY_HOST_PROFILE);
                    if (profile != null) {
                        HostManager.setCurrentProfile(profile);
                    }
                    String username = (String) data.get(DATA_KEY_CURRENT_USER);
                    if (username != null) {
                        WorkflowUserManager wum = (WorkflowUserManager) WorkflowUtil.getApplicationContext().getBean("workflowUserManager");
                        wum.setCurrentThreadUser(username);
                    }
                    
                    // log data we received
                    if (!KafkaLog.EVENT_STREAM_KEY_LOG.equals(key)) 
                        LogUtil.info(getClass().getName(), "Processing key [" + key + "] data [" + data + "] from topic [" + topic + "]");
                    
                    //process message handler
                    listener.onMessage(topic, key, data);
                    
                    //Manually commit consumer offset to mark the offset as successful
                    acknowledgment.acknowledge();
                }
            };
            if (concurrency > 0) {
                ConcurrentMessageListenerContainer kafkaMessageListenerContainer = initConcurrentMessageListenerContainer(topic, group, concurrency, kafkaMessageListener);
                kafkaMessageListenerContainerMap.put(listenerKey, kafkaMessageListenerContainer);
                LogUtil.info(getClass().getName(), "KafkaEventStreamManager listener added for topic [" + topic + "] group [" + group+ "] concurrency [" + concurrency + "]");
            } else {
                LogUtil.info(getClass().getName(), "KafkaEventStreamManager concurrency is 0, no listener added for topic [" + topic + "] group [" + group+ "]");
            }
        }
        
        // keep map of listeners
        eventStreamMessageListenerMap.put(listenerKey, listener);
    }

    /**
     * Stops a listener from listening to Kafka stream.
     * @param topic The topic that the listener is listening to.
     * @param group The group that the listener is listening to.
     */
    @Override
    public void stop(String topic, String group) {
        MultiKey listenerKey = getListenerContainerKey(topic, group);
        ConcurrentMessageListenerContainer container = kafkaMessageListenerContainerMap.get(listenerKey);
        if (container != null) {
            container.stop();
        }
        kafkaMessageListenerContainerMap.remove(listenerKey);
        eventStreamMessageListenerMap.remove(listenerKey);
    }
    
    /**
     * Creates a MultiKey that stores the listener's topic and group.
     * @param topic The listener's topic.
     * @param group The listener's group.
     * @return The MultiKey.
     */
    protected MultiKey getListenerContainerKey(String topic, String group) {
        return new MultiKey(topic, group);
    }

    @Override
    public String getName() {
        return "KafkaEventStreamManager";
    }

    @Override
    public String getVersion() {
        return "9.0.0";
    }

    @Override
    public String getDescription() {
        return "Kafka Event Stream Manager";
    }

    @Override
    public String getLabel() {
        return "Kafka Event Stream Manager";
    }

    @Override
    public String getClassName() {
        return getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClassName(), "/properties/kafkaEventStreamManager.json", null, false, "messages/kafkaEventStreamManager");
    }

    @Override
    public String toString() {
        String config = (kafkaAdmin != null) ? kafkaAdmin.getConfigurationProperties().toString() : null;
        return getClass().getName() + " " + kafkaClusterId + " " + config + " " + configProperties;
    }
}
