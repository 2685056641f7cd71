/*
 * A tree of stopwatch entries. Each Timer records one timed operation (type, signature, id, info
 * and elapsed milliseconds) and can hold child timers, whose depth is set as they are attached.
 * start sets the labels and starts a fresh Spring StopWatch. stop stores the elapsed time and
 * info, and toString renders a semicolon-separated summary.
 */
package org.prinevik.commons.util;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.util.StopWatch;

/**
 * A stopwatch to measure time elapse
 */
public class Timer {
    StopWatch stopWatch;

    String type;
    String id;
    String signature;
    String info;
    long duration;

    Collection<Timer> children = new ArrayList<Timer>();
    Timer parent;
    int depth;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getSignature() {
        return signature;
    }

    public String getInfo() {
        return info;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Clears the labels and duration only; the stopwatch, children, parent and depth are kept.
     */
    public void reset() {
        this.duration = 0;
        this.signature = null;
        this.id = null;
        this.type = null;
        this.info = null;
    }

    /**
     * The child's depth is one more than this timer's depth at the moment of adding. Timers
     * already below the child keep their old depths, and the child is not removed from any earlier
     * parent's list.
     */
    public void addChild(Timer t) {
        children.add(t);
        t.parent = this;
        t.depth = depth + 1;
    }
    
    public void detach() {
        if (parent != null) {
            parent.getChildren().remove(this);
            parent = null;
        }
    }
    
    public Collection<Timer> getChildren() {
        return children;
    }

    public int getDepth() {
        return depth;
    }

    public void start(String type, String signature, String id) {
        this.type = type;
        this.signature = signature;
        this.id = id;
        // Each start creates a new StopWatch, so starting again discards the earlier measurement.
        stopWatch = new StopWatch();
        stopWatch.start();
    }

    public void stop(String info) {
        // Calling stop before start does nothing. A second stop reaches Spring's StopWatch after
        // it has stopped, which throws IllegalStateException.
        if (stopWatch == null) {
            return;
        }
        stopWatch.stop();
        long time = stopWatch.getTotalTimeMillis();

        this.info = info;
        this.duration = time;
    }

    public boolean isRunning() {
        return stopWatch != null && stopWatch.isRunning();
    }

    @Override
    public String toString() {
        // Null parts are skipped. Type "sql", id "42", two children and 15 ms give
        // "sql;42;2;15ms".
        String str = type + ";";
        if(signature!=null){
            str += signature + ";";
        }
        if(id!=null){
            str += id + ";";
        }
        if(info!=null){
            str += info + ";";
        }
        
        if (!getChildren().isEmpty()) {
            str += getChildren().size() + ";";
        }
        // A zero duration is omitted, whether the timer never stopped or the operation took under
        // 1 ms.
        if (duration > 0) {
            str += duration + "ms";
        }
        return str;
    }
    
}
