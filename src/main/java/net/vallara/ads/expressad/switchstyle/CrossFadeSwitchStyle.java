/*
 * Cross-fades two ad views over 500 ms with view property animators: the outgoing view's alpha
 * goes to 0 while the incoming one starts at 0 and rises to 1. Only the incoming animation carries
 * a listener, so its end alone removes the old view and runs the callback.
 */
package net.vallara.ads.expressad.switchstyle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

/**
 * Cross-fade: the new view fades in over the old one, which fades out.
 */
public class CrossFadeSwitchStyle implements SwitchStyleImpl {

    private static final long DURATION_MS = 500;

    @Override
    public void playTransition(final ExpressAdView expressAdView, final View from, final View to, final Runnable transitionCallback) {
        if (from != null) {
            // A view's animator is reused, so this clears any listener left from an earlier
            // transition where this view came in; otherwise it would remove views or run a stale
            // callback.
            from.animate().setListener(null).alpha(0f).setDuration(DURATION_MS);
        }
        to.setAlpha(0f);
        to.animate().alpha(1f).setDuration(DURATION_MS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared so that later animations on this view, such as fading it out next time,
                // do not fire this callback again.
                to.animate().setListener(null);
                if (from != null) {
                    expressAdView.removeView(from);
                }
                transitionCallback.run();
            }
        });
    }
}
