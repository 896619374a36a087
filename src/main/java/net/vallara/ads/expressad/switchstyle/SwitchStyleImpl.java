/*
 * Contract of the switch styles: each one animates from the old ad view to the new one inside an
 * ExpressAdView and reports the end through the callback.
 */
package net.vallara.ads.expressad.switchstyle;

import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

/**
 * One transition from the old ad's view to the new one. It removes the old view (which may be
 * null) from the express view and then runs the callback exactly once.
 */
public interface SwitchStyleImpl {
    void playTransition(ExpressAdView expressAdView, View from, View to, Runnable transitionCallback);
}
