/*
 * Builds section ends relative to the current time, formatted as HH:mm, so each assertion holds
 * whatever hour the test runs.
 */
package net.vallara.autopilot.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    private static String inHours(int hours) {
        return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + hours * 3600000L));
    }

    @Test
    public void checksTheSectionAlsoAcrossMidnight() {
        assertTrue(TimeUtils.isInTimeSection(inHours(-1), inHours(1)));
        assertFalse(TimeUtils.isInTimeSection(inHours(1), inHours(2)));
        // 22 and 4 hour sections: their ends fall on either side of midnight, depending on the hour.
        assertTrue(TimeUtils.isInTimeSection(inHours(-10), inHours(-12)));
        assertFalse(TimeUtils.isInTimeSection(inHours(10), inHours(-10)));
        // An unreadable start is expected to count as inside.
        assertTrue(TimeUtils.isInTimeSection("bad", inHours(-1)));
    }
}
