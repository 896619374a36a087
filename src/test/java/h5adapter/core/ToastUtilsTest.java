/*
 * Shows a plain-text toast and then a string-resource toast with LENGTH_LONG, drains the main
 * looper, and checks that the latest toast carries the second call's text and long duration, with
 * nothing carried over from the first.
 */
package h5adapter.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import com.spear.jewelbreaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilsTest {

    @Test
    public void laterToastKeepsItsOwnTextAndDuration() {
        ToastUtils.showToast("short one");
        ToastUtils.showToast(R.string.setting_device_not_support_message, Toast.LENGTH_LONG);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Your device does not support this", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
