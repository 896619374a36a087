/*
 * Re-checks whether a view is on screen on every global layout and scroll change of its tree
 * observer, and calls the listener only when the result differs from the last reading kept in
 * visible. startMonitor adds an attach-state listener and the tree listeners, then takes a first
 * reading. stopMonitor removes them again. release also drops the view and listener, so any later
 * start does nothing. onAttached moves the tree listeners to the view's current observer and reads
 * the state again; the detach callback forces the state to hidden.
 */
package net.vallara.ads.expressad;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches whether a view is on screen (attached, shown with all its parents, and some of it inside
 * the window) and tells the listener each time that flips.
 */
public class VisibilityMonitor implements ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnScrollChangedListener, View.OnAttachStateChangeListener {

    public interface Listener {
        void onVisibilityChanged();
    }

    private View target;
    private Listener listener;
    private ViewTreeObserver observer;
    private boolean monitoring;
    private boolean visible;
    /**
     * Scratch rect reused by every isVisible call; nothing else reads its contents.
     */
    private final Rect rect = new Rect();

    public VisibilityMonitor(View target, Listener listener) {
        this.target = target;
        this.listener = listener;
    }

    public boolean isVisible() {
        // isShown is false for a view that is not attached.
        return target != null && target.isShown() && target.getGlobalVisibleRect(rect);
    }

    public void startMonitor() {
        // Guards against registering twice; after release target is null, so starting again does
        // nothing.
        if (monitoring || target == null) {
            return;
        }
        monitoring = true;
        target.addOnAttachStateChangeListener(this);
        observe();
        // visible starts false, so a view that is already on screen makes the listener fire once
        // right away.
        check();
    }

    public void stopMonitor() {
        if (!monitoring) {
            return;
        }
        monitoring = false;
        target.removeOnAttachStateChangeListener(this);
        unobserve();
    }

    public void release() {
        stopMonitor();
        target = null;
        listener = null;
    }

    /**
     * A view gets its window's tree observer on attach, so the listeners move over to it.
     */
    public void onAttached() {
        if (monitoring) {
            unobserve();
            observe();
            check();
        }
    }

    private void observe() {
        // Kept so unobserve can remove the listeners from the exact observer they were added to,
        // even if the view's observer has changed since.
        observer = target.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this);
        observer.addOnScrollChangedListener(this);
    }

    /**
     * On attach the listeners of a detached view's observer move into the window's one, so both
     * are cleared.
     */
    private void unobserve() {
        remove(observer);
        remove(target.getViewTreeObserver());
        observer = null;
    }

    private void remove(ViewTreeObserver o) {
        // A ViewTreeObserver that is no longer alive throws IllegalStateException on any add or
        // remove call, so dead observers are skipped.
        if (o != null && o.isAlive()) {
            o.removeOnGlobalLayoutListener(this);
            o.removeOnScrollChangedListener(this);
        }
    }

    private void check() {
        boolean now = isVisible();
        // Only flips notify: repeated scroll events while the view stays on screen read true
        // against true and call nothing.
        if (now != visible) {
            visible = now;
            if (listener != null) {
                listener.onVisibilityChanged();
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        check();
    }

    @Override
    public void onScrollChanged() {
        check();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Still attached while this runs, so it is counted as hidden here.
        if (visible) {
            visible = false;
            if (listener != null) {
                listener.onVisibilityChanged();
            }
        }
    }
}
