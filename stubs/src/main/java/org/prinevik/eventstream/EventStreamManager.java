// Stand-in for the platform core: publishes messages to, and listens on, an event stream.
package org.prinevik.eventstream;

import java.util.Map;

public interface EventStreamManager {

    boolean isEnabled();

    void send(String topic, String key, Map data);

    void listen(String topic, String group, EventStreamMessageListener listener);

    void stop(String topic, String group);

    void clear();

    void shutdown();
}
