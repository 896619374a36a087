/*
 * Day-level time helpers that use the device's default time zone. They check whether two instants
 * fall on the same calendar day and find when a given hour and minute next occurs.
 */
package h5adapter.core;

import java.util.Calendar;

public class TimeUtils {

    /**
     * 3,600,000 ms. The int product fits without overflow before it is widened to long.
     */
    public static long ONE_HOUR_MILLIS = 60 * 60 * 1000;
    public static long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;

    public static boolean isSameDay(long timeMillis1, long timeMillis2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.setTimeInMillis(timeMillis1);
        calendar2.setTimeInMillis(timeMillis2);

        // The year must match too, because the day of year alone repeats every year.
        return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * @param expectHour   0-23
     * @param expectMinute 0-59
     * @return the time milliseconds for next expectHour and expectMinute
     */
    public static long nextTimeAt(int expectHour, int expectMinute) {
        Calendar calendar = Calendar.getInstance();
        // Example: at 14:30, asking for 9:00 or for 14:30 gives tomorrow, while asking for 15:00
        // gives today at 15:00:00.000.
        if (calendar.get(Calendar.HOUR_OF_DAY) > expectHour
                || (calendar.get(Calendar.HOUR_OF_DAY) == expectHour && calendar.get(Calendar.MINUTE) >= expectMinute)) {
            // at or later than the expected minute today, use tomorrow
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The day is added first so Calendar rolls over month and year ends before the time fields
        // are set.
        calendar.set(Calendar.HOUR_OF_DAY, expectHour);
        calendar.set(Calendar.MINUTE, expectMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

}
