/*
 * Slides the incoming ad view in from the right edge while the outgoing one moves off to the left,
 * both over 500 ms. Only the incoming animation has a listener, and its end removes the old view
 * and runs the callback.
 */
package net.vallara.ads.expressad.switchstyle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

/**
 * Slide: the new view comes in from the right while the old one leaves to the left.
 */
public class SlideSwitchStyle implements SwitchStyleImpl {

    private static final long DURATION_MS = 500;

    @Override
    public void playTransition(final ExpressAdView expressAdView, final View from, final View to, final Runnable transitionCallback) {
        // Read once at start. For a 1080 px wide container, the old view goes to -1080 and the new
        // one starts at +1080 and ends at 0. With width 0 nothing moves, but the callback still
        // runs after 500 ms.
        int width = expressAdView.getWidth();
        if (from != null) {
            from.animate().setListener(null).translationX(-width).setDuration(DURATION_MS);
        }
        to.setTranslationX(width);
        to.animate().translationX(0f).setDuration(DURATION_MS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                to.animate().setListener(null);
                if (from != null) {
                    expressAdView.removeView(from);
                }
                transitionCallback.run();
            }
        });
    }
}
