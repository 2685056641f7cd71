/*
 * Checks that the office-working-hour deadline plugin counts a limit only within office hours on
 * working days. The helper builds a WorkflowDeadline from a local start time and a number of
 * hours, and passes it to the plugin's evaluateDeadline together with a holiday string and
 * optional office start and end times. It then turns the returned date back into local time. The
 * plugin is looked up once and shared by both tests. The expectations without explicit hours all
 * fit a 09:00 to 17:00 day.
 */
package org.prinevik.plugin.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.prinevik.plugin.base.PluginManager;
import org.prinevik.standin.Host;
import org.prinevik.workflow.model.DeadlinePlugin;
import org.prinevik.workflow.model.WorkflowDeadline;

class OfficeWorkingHourDeadlineTest {

    /**
     * The plugin is looked up by its class name through the plugin manager of a new host context
     * and cast to DeadlinePlugin, so every call to due() goes to this one instance.
     */
    static final DeadlinePlugin plugin = (DeadlinePlugin) Host.createContext().getBean("pluginManager", PluginManager.class)
            .getPlugin(OfficeWorkingHourDeadline.class.getName());

    static LocalDateTime due(String start, long hours, String holidays, String... officeHours) {
        WorkflowDeadline deadline = new WorkflowDeadline();
        deadline.setStartDate(Date.from(LocalDateTime.parse(start).atZone(ZoneId.systemDefault()).toInstant()));
        // The limit is given in milliseconds, so 3 hours becomes 10,800,000.
        deadline.setDeadlineLimit(hours * 3600_000L);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("workflowDeadline", deadline);
        props.put("holidays", holidays);
        // Office hours are only set when exactly two strings are given; with none, the keys are
        // absent and the plugin's own default hours apply.
        if (officeHours.length == 2) {
            props.put("officeStartTime", officeHours[0]);
            props.put("officeEndTime", officeHours[1]);
        }
        return LocalDateTime.ofInstant(plugin.evaluateDeadline(props).getDeadlineDate().toInstant(), ZoneId.systemDefault());
    }

    @Test
    void deadlinesCountOfficeHoursOnWorkingDaysOnly() {
        // Thursday 2026-12-17: 3 hours within the day
        assertEquals(LocalDateTime.parse("2026-12-17T13:00"), due("2026-12-17T10:00", 3, ""));
        // 10 hours from Thursday 15:00: 2 on Thursday, 8 on Friday
        assertEquals(LocalDateTime.parse("2026-12-18T17:00"), due("2026-12-17T15:00", 10, ""));
        // Friday evening start: the weekend is skipped, Monday counts from 09:00
        assertEquals(LocalDateTime.parse("2026-12-21T11:00"), due("2026-12-18T18:30", 2, ""));
        // a holiday on Monday moves it to Tuesday
        assertEquals(LocalDateTime.parse("2026-12-22T11:00"), due("2026-12-18T18:30", 2, "2026-12-21"));
        // an early start waits for the office to open
        assertEquals(LocalDateTime.parse("2026-12-17T10:00"), due("2026-12-17T06:00", 1, ""));
    }

    /**
     * The 5-second preemptive timeout turns an endless search for office time into a failure
     * instead of a hung build. Starting Thursday 15:00 with 3 hours, 2 hours run to 17:00 and 1
     * more from Friday 09:00 ends at 10:00.
     */
    @Test
    void officeHoursEndingBeforeTheyStartGiveTheDefaultHoursDeadline() {
        // 17:00 to 09:00 would never give a deadline: counted as 09:00 to 17:00
        assertEquals(LocalDateTime.parse("2026-12-18T10:00"), assertTimeoutPreemptively(Duration.ofSeconds(5), () -> due("2026-12-17T15:00", 3, "", "17:00", "09:00")));
    }
}
