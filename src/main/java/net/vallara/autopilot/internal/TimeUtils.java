/*
 * Checks whether the current time lies inside a daily window given as "HH:mm" start and end
 * strings. Each bound is anchored to today's date in the default time zone.
 */
package net.vallara.autopilot.internal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    /**
     * Public mutable patterns; changing them changes every later parse in parseTimeOfDay.
     */
    public static String dateFormat = "yyyy-MM-dd";
    public static String dateTimeFormat = "yyyy-MM-dd HH:mm";

    public static boolean isInTimeSection(String section_start_time, String section_end_time) {

        long sectionStartTime = parseTimeOfDay(section_start_time);
        long sectionEndTime = parseTimeOfDay(section_end_time);
        long now = System.currentTimeMillis();
        // An unparseable bound yields 0, which makes the window always open.
        if (sectionStartTime == 0 || sectionEndTime == 0) {
            return true;
        }

        // E.g. 22:00 to 06:00: at 02:00 the start moves back to yesterday 22:00, and at 23:00 the
        // end moves forward to tomorrow 06:00.
        if (sectionStartTime > sectionEndTime) {
            // The section spans midnight
            if (now < sectionEndTime) {
                sectionStartTime -= 24 * 60 * 60 * 1000;
            } else {
                sectionEndTime += 24 * 60 * 60 * 1000;
            }
        }
        // Both bounds are exclusive, so exactly the start or end time returns false.
        if (sectionStartTime < now && sectionEndTime > now) {
            DebugLog.debug("Autopilot:true,sectionStartTime：" + sectionStartTime + "\n"
                    + "sectionEndTime" + sectionEndTime + "\n"
                    + "now time：" + now);
            return true;
        }
        DebugLog.debug("Autopilot:false,sectionStartTime：" + sectionStartTime + "\n"
                + "sectionEndTime" + sectionEndTime + "\n"
                + "now time：" + now);
        return false;

    }

    public static long parseTimeOfDay(String timeOfDay) {
        try {
            SimpleDateFormat df = new SimpleDateFormat(dateTimeFormat);
            SimpleDateFormat sdfDate = new SimpleDateFormat(dateFormat);
            String today = sdfDate.format(new Date());

            // Joins today's date and the time into the "yyyy-MM-dd HH:mm" pattern; any failure
            // falls through to return 0.
            Date d = df.parse(today + " " + timeOfDay);

            Calendar c = Calendar.getInstance();
            c.setTime(d);
            return c.getTimeInMillis();
        } catch (Throwable e) {
        }
        return 0;
    }
}
