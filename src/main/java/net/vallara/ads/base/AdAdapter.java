/*
 * Runs one ad load for one vendor entry and hands its one outcome to an AdapterListener. A caller
 * gets an adapter from create, which finds the vendor's class by name and checks its SDK. The
 * caller then sets a listener and calls load, which arms a timeout and calls the subclass's
 * onLoad. The subclass's notify calls post the result to the main thread. finish, the timeout and
 * cancel share the finished flag, so whichever comes first wins and later results are dropped. A
 * load can also be handed to bidding adapters, whose failures are counted until all have failed.
 */
package net.vallara.ads.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.timer.DelayTimer;
import net.vallara.ads.common.util.AdError;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadManager;

/**
 * Base of the vendor adapters: one adapter runs one load of one vendor entry. The subclass sets
 * the entry's defaults in configure(), loads in onLoad() and ends with notifyAdsLoaded or
 * notifyLoadFailed; the result reaches the listener once, on the main thread, unless the load
 * was cancelled or timed out first.
 */
public abstract class AdAdapter {
    private static final String TAG = "AdAdapter";
    /**
     * Default for both the load timeout and the bid timeout, 30 seconds; subclasses override
     * getTimeoutMillis or getBidTimeout to change it.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

    protected Context context;
    protected VendorConfig vendorConfig;
    protected DelayTimer bidTimer;
    private AdapterListener listener;
    private final DelayTimer timeoutTimer = new DelayTimer();
    /**
     * load clears this flag, and finish and cancel set it, so only the first outcome of a load
     * reaches the listener.
     */
    private boolean finished;
    /**
     * Stays -1 unless the subclass calls markLoadStart; only then does finish log the elapsed
     * time.
     */
    private long loadStartTime = -1;
    private List<AdAdapter> biddingAdapters = new ArrayList<>();
    private int failedBids;

    public AdAdapter(Context context, VendorConfig vendorConfig) {
        this.context = context;
        this.vendorConfig = vendorConfig;
        // configure runs inside the base constructor, before the subclass's own field
        // initializers, so an override can use context and vendorConfig but not fields declared in
        // the subclass.
        configure();
    }

    /**
     * The adapter of the entry's vendor: class {@code <Vendor>Adapter} in package
     * {@code net.vallara.ads.adadapter.<Vendor>Adapter}. Null when there is none or its SDK can
     * not run here (see {@link #canRun}).
     */
    public static AdAdapter create(Context context, VendorConfig vendorConfig) {
        Class<?> adapterClass = findAdapterClass(vendorConfig.getVendorName());
        if (adapterClass == null) {
            return null;
        }
        try {
            if (!canRun(adapterClass, context)) {
                return null;
            }
            // Needs a public (Context, VendorConfig) constructor; any failure, from a missing
            // constructor to an exception thrown by it or by initSDK, is logged and gives null.
            return (AdAdapter) adapterClass.getConstructor(Context.class, VendorConfig.class).newInstance(context, vendorConfig);
        } catch (Throwable e) {
            Logger.error(TAG, "can not create adapter " + vendorConfig.getVendorName() + ": " + e);
            return null;
        }
    }

    /**
     * Whether the adapter's SDK can run here, as its static initSDK(Context) says; an adapter
     * without initSDK has no SDK to start and can.
     */
    public static boolean canRun(Class<?> adapterClass, Context context) throws ReflectiveOperationException {
        try {
            // Invoked with a null receiver, so initSDK must be static; its Boolean result decides
            // whether the adapter is built.
            return (Boolean) adapterClass.getMethod("initSDK", Context.class).invoke(null, context);
        } catch (NoSuchMethodException e) {
            return true;
        }
    }

    public static Class<?> findAdapterClass(String vendorName) {
        try {
            String name = vendorName + "Adapter";
            // For vendor name Foo this loads net.vallara.ads.adadapter.FooAdapter.FooAdapter; any
            // lookup failure is logged and gives null.
            return Class.forName("net.vallara.ads.adadapter." + name + "." + name);
        } catch (Throwable e) {
            Logger.error(TAG, "no adapter for vendor " + vendorName);
            return null;
        }
    }

    public VendorConfig getVendorConfig() {
        return vendorConfig;
    }

    public void setListener(AdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the load; a vendor SDK that is not initialized yet fails it.
     */
    public void load() {
        // Clearing finished lets an adapter be loaded again after an earlier result or cancel.
        finished = false;
        if (!isSdkInitialized()) {
            // Reported as vendor error code 3 with the vendor's name in the message, posted like
            // any other result, and without starting the timer.
            notifyLoadFailed(AdErrors.of(vendorConfig.getVendorName(), "sdk not initialized"));
            return;
        }
        // Armed before onLoad, so a subclass that never reports still ends with code 4 (timeout)
        // after getTimeoutMillis, 30000 ms by default.
        timeoutTimer.startOn(new Runnable() {
            @Override
            public void run() {
                // Already on the main thread, so finish is called directly; the cancel after it
                // also stops the bidding adapters.
                finish(null, AdErrors.of(4));
                cancel();
            }
        }, ThreadManager.getInstance().getMainHandler(), getTimeoutMillis());
        onLoad();
    }

    protected boolean isSdkInitialized() {
        return true;
    }

    /**
     * Sets the vendor entry's defaults (VendorConfig.setDefaults).
     */
    protected void configure() {
    }

    protected abstract void onLoad();

    protected int getTimeoutMillis() {
        return DEFAULT_TIMEOUT_MILLIS;
    }

    protected void markLoadStart() {
        loadStartTime = System.currentTimeMillis();
    }

    protected void markBidStart() {
        Logger.debug(TAG, vendorConfig.getVendorName() + " bid requested");
    }

    protected long getBidTimeout() {
        return DEFAULT_TIMEOUT_MILLIS;
    }

    public void notifyAdsLoaded(List<? extends Ad> ads) {
        // Copied into a new list so the listener gets a List<Ad> of its own rather than the
        // subclass's list.
        deliver(new ArrayList<Ad>(ads), null);
    }

    public void notifyLoadFailed(AdError error) {
        deliver(null, error);
    }

    private void deliver(final List<Ad> ads, final AdError error) {
        // Posted even when called on the main thread, so a subclass that reports synchronously
        // inside onLoad reaches the listener only after load has returned.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                finish(ads, error);
            }
        });
    }

    private void finish(List<Ad> ads, AdError error) {
        AdapterListener l = listener;
        // A second result, a result after cancel or timeout, or a result with no listener is
        // dropped, and any ads it carries are released.
        if (finished || l == null) {
            if (ads != null) {
                for (Ad ad : ads) {
                    ad.release();
                }
            }
            return;
        }
        finished = true;
        // Stops the timer so it can not give a second, timeout outcome after this one.
        timeoutTimer.cancel();
        if (loadStartTime > 0) {
            Logger.debug(TAG, vendorConfig.getVendorName() + " load took " + (System.currentTimeMillis() - loadStartTime) + " ms");
        }
        l.onLoaded(this, ads, error);
    }

    /**
     * The adapters that load this adapter's entry through other vendors (MoPub's bidding ids).
     */
    public void setBiddingAdapters(List<AdAdapter> adapters) {
        biddingAdapters = adapters;
    }

    public boolean hasBidVendorAdapter() {
        return !biddingAdapters.isEmpty();
    }

    /**
     * Loads the bidding adapters: the first ads one of them loads are this load's result; it
     * fails when all of them failed, or when there are none.
     */
    protected void loadBiddingAdapters() {
        // Reset on each call so this round's count starts from zero.
        failedBids = 0;
        if (biddingAdapters.isEmpty()) {
            // Code 15 (no placement id); with no bidding adapters the loop below does nothing, so
            // this failure is the whole result.
            notifyLoadFailed(AdErrors.of(15));
        }
        for (AdAdapter adapter : biddingAdapters) {
            adapter.load();
        }
    }

    public void onBidFailed(AdError error) {
        // Fails this load once the count reaches the number of bidding adapters. With three of
        // them, the third failure reports, using its error or code 20 (no fill) when that is null.
        // Later calls reach finish and are dropped there.
        if (++failedBids >= biddingAdapters.size()) {
            notifyLoadFailed(error != null ? error : AdErrors.of(20));
        }
    }

    /**
     * Stops the load: a result that arrives later is dropped.
     */
    public void cancel() {
        // Setting finished makes finish drop any result still posted or arriving later.
        finished = true;
        timeoutTimer.cancel();
        for (AdAdapter adapter : biddingAdapters) {
            adapter.cancel();
        }
    }

    public void release() {
        // Clearing the listener after cancel means that even a result already posted is dropped
        // and its ads released.
        cancel();
        listener = null;
        if (bidTimer != null) {
            bidTimer.cancel();
        }
    }

    public interface AdapterListener {
        void onLoaded(AdAdapter adapter, List<Ad> ads, AdError error);
    }
}
