package org.prinevik.eventstream.kafka;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.prinevik.commons.util.ServerUtil;
import org.prinevik.eventstream.EventStreamManager;

/**
 * A Log delegate that send messages to an instance of EventStreamManager.
 */
public class KafkaLog implements Log {
    public static final String EVENT_STREAM_TOPIC_LOG = "prinevik-log";
    public static final String EVENT_STREAM_KEY_LOG = "prinevik-key-log";
    public static final String EVENT_STREAM_GROUP_LOG = "prinevik-group-log";
    
    private static EventStreamManager eventStreamManager;
    private final String logClassName;
    private final Log delegate;

    /**
     * Constructor for this log delegate, takes the log class name and creates a delegate to the corresponding log.
     * @param className The log class name.
     */
    public KafkaLog(String className) {
        this.logClassName = className;
        this.delegate = LogFactory.getLog(className);
    }
    
    /**
     * Retrieves the EventStreamManager with a listener for this log.
     * @return The EventStreamManager.
     */
    protected EventStreamManager getEventStreamManager() {
        if (eventStreamManager == null) {
            if (logClassName.equals(KafkaLog.class.getName()) || logClassName.startsWith(KafkaEventStreamManager.class.getName())) {
                return null;
            }
            
            KafkaEventStreamManager evStreamManager = new KafkaEventStreamManager();
            
            if (evStreamManager.isEnabled()) {
                String eventStreamTopic = EVENT_STREAM_TOPIC_LOG + "-" + ServerUtil.getServerName();
                String eventStreamGroup = EVENT_STREAM_GROUP_LOG;
                int concurrency = 1;
                
                // make sure log topic exist
                evStreamManager.createTopic(eventStreamTopic, 1, KafkaEventStreamManager.DEFAULT_REPLICATION_FACTOR);

                // listen to log stream
                evStreamManager.listen(eventStreamTopic, eventStreamGroup, (topic, key, data) -> {
                    String className = (String) data.get("className");
                    String level = (String) data.get("level");
                    String message = (String) data.get("message");
                    Object throwableObj = data.get("throwable");
                    Throwable throwable = (throwableObj != null && throwableObj instanceof Throwable) ? (Throwable) throwableObj : null;
                    logToCommonsLogging(className, level, message, throwable);
                }, concurrency);
                eventStreamManager = evStreamManager;
                
                delegate.info("Registered event stream listener for " + EVENT_STREAM_TOPIC_LOG);
            }
        }
        return eventStreamManager;
    }
    
    /**
     * Logs a message using the commons logging framework.
     * @param className The log class name.
     * @param level The level of the log.
     * @param message The message string to log.
     * @param throwable The throwable exception to log as well.
     */
    protected void logToCommonsLogging(String className, String level, String message, Throwable throwable) {
        Log log = LogFactory.getLog(className);
        switch (level) {
            case "info" -> {
                log.info(message, throwable);
            }
            case "warn" -> {
                log.warn(message, throwable);
            }
            case "error" -> {
                log.error(message, throwable);
            }
            case "fatal" -> {
                log.fatal(message, throwable);
            }
            case "trace" -> {
                log.trace(message, throwable);
            }
            default -> {
                log.debug(message, throwable);
            }
        }
    }
    
    /**
     * Logs a message using the EventStreamManager.
     * @param level The level of the log.
     * @param message The message string to log.
     * @param throwable The throwable exception to log as well.
     */
    protected void logToEventStreamManager(String level, String message, Throwable throwable) {
        EventStreamManager evStreamManager = getEventStreamManager();
        if (evStreamManager != null && evStreamManager.isEnabled()) {
            String eventStreamTopic = EVENT_STREAM_TOPIC_LOG + "-" + ServerUtil.getServerName();
            String key = EVENT_STREAM_KEY_LOG;
            Map data;
            if (throwable != null) {
                data = Map.of("level", level, "className", logClassName, "message", message, "throwable", throwable);
            } else {
                data = Map.of("level", level, "className", logClassName, "message", message);
            }
            evStreamManager.send(eventStreamTopic, key, data);
        } else {
            logToCommonsLogging(logClassName, level, message, throwable);
        }
    }

    /**
     * Logs a debug message.
     * @param message The message string to log.
     */
    @Override
    public void debug(Object message) {
        if (isDebugEnabled()) {
            logToEventStreamManager("debug", message.toString(), null);
        }
    }

    /**
     * Logs a debug message with a throwable exception.
     * @param message The message string to log.
     * @param t The throwable exception to log as well.
     */
    @Override
    public void debug(Object message, Throwable t) {
        if (isDebugEnabled()) {
            logToEventStreamManager("debug", message.toString(), t);
        }
    }

    /**
     * Logs an error message. 
     * @param message The message string to log.
     */
    @Override
    public void error(Object message) {
        if (isErrorEnabled()) {
            logToEventStreamManager("error", message.toString(), null);
        }
    }

    /**
     * Logs an error message with a throwable exception.
     * @param message The message string to log.
     * @param t The throwable exception to log as well.
     */
    @Override
    public void error(Object message, Throwable t) {
        if (isErrorEnabled()) {
            logToEventStreamManager("error", message.toString(), t);
        }
    }

    /**
     * Logs a fatal message. 
     * @param message The message string to log.
     */
    @Override
    public void fatal(Object message) {
        if (isFatalEnabled()) {
            logToEventStreamManager("fatal", message.toString(), null);
        }
    }

    /**
     * Logs a fatal message with a throwable exception.
     * @param message The message string to log.
     * @param t The throwable exception to log as well.
     */
    @Override
    public void fatal(Object message, Throwable t) {
        if (isFatalEnabled()) {
            logToEventStreamManager("fatal", message.toString(), t);
        }
    }

    /**
     * Logs an info message. 
     * @param message The message string to log.
     */
    @Override
    public void info(Object message) {
        if (isInfoEnabled()) {
            logToEventStreamManager("info", message.toString(), null);
        }
    }

    /**
     * Logs an info message with a throwable exception.
     * @param message The message string to log.
     * @param t The throwable exception to log as well.
     */
    @Override
    public void info(Object message, Throwable t) {
        if (isInfoEnabled()) {
            logToEventStreamManager("info", message.toString(), t);
        }
    }

    /**
     * Logs a trace message. 
     * @param message The message string to log.
     */
    @Override
    public void trace(Object message) {
        if (isTraceEnabled()) {
            logToEventStreamManager("trace", message.toString(), null);
        }
    }

    /**
     * Logs a trace message with a throwable exception.
     * @param message The message string to log.
     * @param t The throwable exception to log as well.
     */
    @Override
    public void trace(Object message, Throwable t) {
        if (isTraceEnabled()) {
            logToEventStreamManager("trace", message.toString(), t);
        }
    }

    /**
     * Logs a warning message. 
     * @param message The message string to log.
     */
    @Override
    public void warn(Object message) {
        if (isWarnEnabled()) {
            logToEventStreamManager("warn", message.toString(), null);
        }
    }

    /**
     * Logs a warning message with a throwable exception.
     * @param message The message string to log.
     * @param t The throwable exception to log as well.
     */
    @Override
    public void warn(Object message, Throwable t) {
        if (isWarnEnabled()) {
            logToEventStreamManager("warn", message.toString(), t);
        }
    }

    /**
     * Checks if the debug log level is enabled.
     * @return True if enabled.
     */
    @Override
    public boolean isDebugEnabled() {
        return this.delegate.isDebugEnabled();
    }

    /**
     * Checks if the error log level is enabled.
     * @return True if enabled.
     */
    @Override
    public boolean isErrorEnabled() {
        return this.delegate.isErrorEnabled();
    }

    /**
     * Checks if the fatal log level is enabled.
     * @return True if enabled.
     */
    @Override
    public boolean isFatalEnabled() {
        return this.delegate.isFatalEnabled();
    }

    /**
     * Checks if the info log level is enabled.
     * @return True if enabled.
     */
    @Override
    public boolean isInfoEnabled() {
        return this.delegate.isInfoEnabled();
    }

    /**
     * Checks if the trace log level is enabled.
     * @return True if enabled.
     */
    @Override
    public boolean isTraceEnabled() {
        return this.delegate.isDebugEnabled();
    }

    /**
     * Checks if the warning log level is enabled.
     * @return True if enabled.
     */
    @Override
    public boolean isWarnEnabled() {
        return this.delegate.isWarnEnabled();
    }

}
