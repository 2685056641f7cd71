/*
 * Exercises Timer as a tree of timed steps: a root and a child each start with a name and two
 * labels, and the child stops with an info text. The first test checks depth, durations, the
 * semicolon-joined string form, detaching and reset, and the second checks that a stop before any
 * start is ignored.
 */
package org.prinevik.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimerTest {

    @Test
    void timesNestedStepsAndPrintsTheTree() throws Exception {
        Timer root = new Timer();
        root.start("request", "/web/app", "r1");
        Timer child = new Timer();
        root.addChild(child);
        child.start("query", null, "q1");
        assertTrue(child.isRunning());
        // The pause makes sure the child's duration reaches the 20 asserted below.
        Thread.sleep(20);
        child.stop("rows=3");
        assertFalse(child.isRunning());
        root.stop(null);

        assertEquals(1, child.getDepth());
        assertTrue(child.getDuration() >= 20);
        assertTrue(root.getDuration() >= child.getDuration());
        // The expected strings embed getDuration, so the measured time cannot make them flaky; the
        // child's null second label leaves no field behind.
        assertEquals("query;q1;rows=3;" + child.getDuration() + "ms", child.toString());
        assertEquals("request;/web/app;r1;1;" + root.getDuration() + "ms", root.toString());

        child.detach();
        assertTrue(root.getChildren().isEmpty());
        root.reset();
        assertEquals("null;", root.toString());
    }

    @Test
    void stopBeforeStartIsIgnored() {
        Timer timer = new Timer();
        timer.stop("never started");
        assertEquals(0, timer.getDuration());
        assertEquals(null, timer.getInfo());
    }
}
