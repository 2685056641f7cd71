// Stand-in for the platform core's time zone utility.
package org.prinevik.commons.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.context.i18n.LocaleContextHolder;

public class TimeZoneUtil {

    /** The date formatted (the platform's date-time format when none is given) in the given time zone id (the current user's when null). */
    public static String convertToTimeZone(Date time, String gmt, String format) {
        if (time == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format != null ? format : "yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(gmt != null ? TimeZone.getTimeZone(gmt) : LocaleContextHolder.getTimeZone());
        return sdf.format(time);
    }
}
