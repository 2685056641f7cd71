/*
 * Computes a deadline date by spending the allowed time only inside working windows.
 * evaluateDeadline reads each setting through setting, where a value in props wins over the
 * plugin's own property. It then walks forward from the start date one day at a time, taking from
 * the remaining milliseconds whatever that day's window offers until the rest fits. The result is
 * written into the WorkflowDeadline passed in props, and that same object is returned.
 */
package org.prinevik.plugin.enterprise;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.prinevik.apps.app.service.AppUtil;
import org.prinevik.plugin.base.ExtDefaultPlugin;
import org.prinevik.workflow.model.DeadlinePlugin;
import org.prinevik.workflow.model.WorkflowDeadline;

/**
 * Works out an activity's deadline counting office working hours only: the time allowed runs
 * between officeStartTime and officeEndTime on the working days (1 Monday to 7 Sunday), skipping
 * the holidays (yyyy-MM-dd, separated by ;). Hours that are empty or do not end after they start are
 * 09:00 to 17:00.
 */
public class OfficeWorkingHourDeadline extends ExtDefaultPlugin implements DeadlinePlugin {

    @Override
    public String getName() {
        return "Office Working Hour Deadline";
    }

    @Override
    public String getVersion() {
        return "5.0.0";
    }

    @Override
    public String getDescription() {
        return "Counts a deadline in office working hours only.";
    }

    @Override
    public String getLabel() {
        return "Office Working Hour Deadline";
    }

    @Override
    public String getClassName() {
        return this.getClass().getName();
    }

    @Override
    public String getPropertyOptions() {
        return AppUtil.readPluginResource(getClass().getName(), "/properties/app/officeWorkingHourDeadline.json", null, true, "message/app/officeWorkingHourDeadline");
    }

    private String setting(Map props, String name, String defaultValue) {
        // An empty value counts as unset, so it falls back to the default rather than reaching the
        // parsers.
        Object value = props.get(name) != null ? props.get(name) : getProperty(name);
        return value != null && !value.toString().isEmpty() ? value.toString() : defaultValue;
    }

    @Override
    public WorkflowDeadline evaluateDeadline(Map props) {
        WorkflowDeadline deadline = (WorkflowDeadline) props.get("workflowDeadline");
        // LocalTime.parse accepts HH:mm or HH:mm:ss. Any other text throws DateTimeParseException,
        // which is not caught here.
        LocalTime open = LocalTime.parse(setting(props, "officeStartTime", "09:00"));
        LocalTime close = LocalTime.parse(setting(props, "officeEndTime", "17:00"));
        // Equal or reversed hours fall back to the default window. For example, 18:00 to 08:00
        // becomes 09:00 to 17:00.
        if (!open.isBefore(close)) {
            open = LocalTime.of(9, 0);
            close = LocalTime.of(17, 0);
        }
        Set<DayOfWeek> workingDays = new HashSet<DayOfWeek>();
        for (String day : setting(props, "workingDays", "1;2;3;4;5").split(";")) {
            // Each entry must be a number from 1 to 7. Text throws NumberFormatException, and a
            // number out of range makes DayOfWeek.of throw.
            workingDays.add(DayOfWeek.of(Integer.parseInt(day.trim())));
        }
        Set<LocalDate> holidays = new HashSet<LocalDate>();
        // The empty default splits into [""], which the check below skips, so the default means no
        // holidays.
        for (String day : setting(props, "holidays", "").split(";")) {
            if (!day.trim().isEmpty()) {
                holidays.add(LocalDate.parse(day.trim()));
            }
        }

        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime time = LocalDateTime.ofInstant(deadline.getStartDate().toInstant(), zone);
        // The limit is counted in milliseconds, matching ChronoUnit.MILLIS below.
        long remaining = deadline.getDeadlineLimit();
        while (true) {
            LocalDate day = time.toLocalDate();
            // A non-working day, a holiday, or a time at or after closing moves the count to the
            // next day's opening time.
            if (!workingDays.contains(day.getDayOfWeek()) || holidays.contains(day) || !time.toLocalTime().isBefore(close)) {
                time = day.plusDays(1).atTime(open);
                continue;
            }
            if (time.toLocalTime().isBefore(open)) {
                time = day.atTime(open);
            }
            // For example, with hours 09:00 to 17:00, a start on Monday at 15:00 and a limit of 3
            // hours, Monday offers 2 hours. That leaves 1 hour, so the deadline is Tuesday at
            // 10:00.
            long available = ChronoUnit.MILLIS.between(time, day.atTime(close));
            // Because the test is <=, a deadline that lands exactly at closing time stays on that
            // day.
            if (remaining <= available) {
                time = time.plus(remaining, ChronoUnit.MILLIS);
                break;
            }
            remaining -= available;
            time = day.plusDays(1).atTime(open);
        }
        // The system time zone converts the time back to a Date, the same zone used to read the
        // start time.
        deadline.setDeadlineDate(Date.from(time.atZone(zone).toInstant()));
        return deadline;
    }
}
