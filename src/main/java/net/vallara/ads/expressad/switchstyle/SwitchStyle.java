/*
 * Lists the transitions available for switching between two views of an express ad; each constant
 * delegates playTransition to its own SwitchStyleImpl instance. fromValue turns a configured value
 * (a constant name, an ordinal string or an Integer ordinal) into a constant and falls back to
 * SwitchStyle1 for null, unknown or out-of-range input. Parse and index failures are logged to
 * Crashlytics instead of being thrown.
 */
package net.vallara.ads.expressad.switchstyle;

import android.view.View;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.expressad.ExpressAdView;

public enum SwitchStyle {

    SwitchStyle1(new CrossFadeSwitchStyle()),
    SwitchStyle2(new SlideSwitchStyle()),
    ;

    /**
     * Cached once because values() returns a new array on every call.
     */
    private static SwitchStyle[] VALUES = SwitchStyle.values();

    private static SwitchStyle getByOrdinal(int ordinal) {
        return VALUES[ordinal];
    }

    /**
     * Names are tried first, case-insensitively, then the string as an ordinal. So "switchstyle2"
     * gives SwitchStyle2, "1" gives SwitchStyle2 by index, while "5" (index out of range) or "abc"
     * (not a number) is logged and gives the default. Any type other than String or Integer also
     * gives the default.
     */
    public static SwitchStyle fromValue(Object v) {
        if (v == null) {
            return DEFAULT_STYLE;
        }

        if (v instanceof String) {
            String s = (String) v;
            for (SwitchStyle aSwitchStyle : SwitchStyle.values()) {
                if (s.equalsIgnoreCase(aSwitchStyle.name())) {
                    return aSwitchStyle;
                }
            }

            try {
                int result = Integer.parseInt(s);
                return getByOrdinal(result);
            } catch (Exception e) {
                try {
                    // Logging errors are swallowed so that a failure while reporting can never
                    // stop the default from being returned.
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable th) {
                    //ignore
                }
            }
            return DEFAULT_STYLE;
        } else if (v instanceof Integer) {
            Integer i = (Integer) v;
            try {
                return getByOrdinal(i);
            } catch (Exception e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable th) {
                    //ignore
                }
            }
            return DEFAULT_STYLE;
        }

        return DEFAULT_STYLE;
    }

    SwitchStyle(SwitchStyleImpl switchStyleImpl) {
        mSwitchStyleImpl = switchStyleImpl;
    }

    /**
     * 交给对应的样式实现来展现
     */
    public void playTransition(final ExpressAdView expressAdView, final View from, final View to, final Runnable transitionCallback) {
        mSwitchStyleImpl.playTransition(expressAdView, from, to, transitionCallback);
    }

    /**
     * Set once per constant, so all callers of one style share a single implementation instance.
     */
    private SwitchStyleImpl mSwitchStyleImpl;

    private static final SwitchStyle DEFAULT_STYLE = SwitchStyle1;

}
