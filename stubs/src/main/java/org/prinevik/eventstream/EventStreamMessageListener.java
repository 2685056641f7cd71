// Stand-in for the platform core: handles one message taken from an event stream.
package org.prinevik.eventstream;

import java.util.Map;

@FunctionalInterface
public interface EventStreamMessageListener {

    void onMessage(String topic, String key, Map data);
}
