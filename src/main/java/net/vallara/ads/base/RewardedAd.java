/*
 * Base for rewarded full-screen ads: subclasses implement show and call notifyRewarded when the
 * vendor reports a reward, which reaches the listener only if it implements Listener.
 */
package net.vallara.ads.base;

import android.app.Activity;

/**
 * A full-screen ad that rewards the user for watching it.
 */
public abstract class RewardedAd extends Ad {

    public RewardedAd(VendorConfig config) {
        super(config);
    }

    @Override
    protected abstract void show(Activity activity);

    /**
     * The vendors report a reward without an amount: one reward.
     */
    protected void notifyRewarded() {
        // A listener that only implements ShowListener is skipped without error.
        ShowListener listener = getListener();
        if (listener instanceof Listener) {
            ((Listener) listener).onRewarded(1);
        }
    }

    public interface Listener extends ShowListener {
        void onRewarded(int amount);
    }
}
