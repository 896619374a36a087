/*
 * Wraps a native ad as an express ad: it builds an Android view container for the ad, binds the
 * ad's assets into it and can loop an animation on the action button. createContentView inflates
 * either a default layout or a caller-supplied ContentLayout and collects the found views into an
 * AdViewHolder. bindViews then registers each usable view with a NativeAdContainer and binds the
 * ad last. The built container is cached, and the listener set in the constructor rebinds it
 * whenever the ad reports new assets. Target sizes and the bitmap config only take effect if set
 * before the content view is built. startBubbleLoop schedules repeat animations on a Handler that
 * releaseResources cancels.
 */
package net.vallara.ads.expressad.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.R;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.ContentLayout;
import net.vallara.ads.base.ContainerView.NativeAdContainer;
import net.vallara.ads.base.ExpressAd;
import net.vallara.ads.base.NativeAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.ads.placement.PlacementConfig;

public class NativeAdBinder extends ExpressAd {

    /**
     * The wrapped ad whose assets are shown; released together with this binder in release.
     */
    private final NativeAd nativeAd;

    private Handler handler;
    private Runnable refreshTask;
    private NativeAdContainer contentView;
    /**
     * Saved by createContentView so that refresh can rebind with the same vendor name.
     */
    private String vendorName;
    /**
     * Set only when the registered action view is a FlashBubbleTextView; startBubbleLoop does
     * nothing while it is null.
     */
    private FlashBubbleTextView bubbleView;
    /**
     * Counts finished bubble animations across the binder's lifetime and is not reset when
     * startBubbleLoop is called again.
     */
    private int loopCount;
    /**
     * Set by releaseResources so that a later startBubbleLoop call does nothing.
     */
    private boolean destroyed;

    // optional custom sizes
    private int iconHeightPX = 0;
    /**
     * A zero or negative width or height means the image view keeps its own sizing, because
     * bindViews applies a size only when both values are positive.
     */
    private int iconWidthPX = 0;
    private int primaryHeightPX = 0;
    private int primaryWidthPX = 0;

    private Bitmap.Config bitmapConfig;


    /**
     * Keeps the ad's own config when it already belongs to this placement; otherwise builds a new
     * config for the placement with the ad's vendor entry and the placement's vendor config.
     */
    public NativeAdBinder(NativeAd ad, PlacementConfig cfg) {
        super(ad.getConfig().getPlacementName().equals(cfg.getName()) ? ad.getConfig() : ad.getConfig().forPlacement(cfg.getName(), cfg.getVendorCommonConfig()));

        nativeAd = ad;
        // Before createContentView has run, refresh finds no container and the update is ignored.
        nativeAd.setListener(new NativeAd.Listener() {
            @Override
            public void onAdUpdated(Ad ad) {
                refresh();
            }
        });

    }


    @Override
    public View getView(Context context) {
        return null;
    }

    // falls back to the default layout when no content layout is given
    public View createContentView(Context context, ContentLayout contentLayout, String vendorName) {
        // Only the first call builds the container; later calls return the cached one and ignore
        // their arguments, including a different vendor name.
        if (contentView == null) {
            if (null == nativeAd) {
                Logger.error(getClass().getName(), "nativeAd is null");
                return null;
            }

            this.vendorName = vendorName;
            NativeAdContainer container = new NativeAdContainer(context);
            View inflatedView;
            AdViewHolder viewHolder;

            if (null == contentLayout) {
                Logger.error(getClass().getName(), "AcbContentLayout null, try default view");
                // Inflated with attachToRoot false so the view's own layout params survive for
                // bindViews to read, and is then added explicitly.
                inflatedView = LayoutInflater.from(context).inflate(R.layout.acb_expressad_native_layout, container, false);
                if (inflatedView == null) {
                    Logger.error(getClass().getName(), "create contentView fail");
                    return null;
                }

                viewHolder = new AdViewHolder();
                viewHolder.iconView = inflatedView.findViewById(R.id.ad_icon);
                viewHolder.titleView = inflatedView.findViewById(R.id.ad_title);
                viewHolder.subtitleView = inflatedView.findViewById(R.id.ad_subtitle);
                viewHolder.actionView = inflatedView.findViewById(R.id.ad_call_to_action);
                viewHolder.primaryView = inflatedView.findViewById(R.id.ad_cover_img);
                // The default layout fills subtitleView rather than descView, so bindViews takes
                // its subtitle/body branch for it.
                viewHolder.adChoiceView = inflatedView.findViewById(R.id.ad_conner);
                bindViews(container, inflatedView, viewHolder, nativeAd, vendorName);
                contentView = container;
            } else {
                inflatedView = LayoutInflater.from(context).inflate(contentLayout.getLayoutId(), container, false);
                if (inflatedView == null) {
                    Logger.error(getClass().getName(), "create contentView fail");
                    return null;
                }

                viewHolder = new AdViewHolder();
                // Any id the layout lacks yields a null view here; bindViews skips null or wrongly
                // typed views through its instanceof checks.
                viewHolder.actionView = inflatedView.findViewById(contentLayout.getActionId());
                viewHolder.descView = inflatedView.findViewById(contentLayout.getDescId());
                viewHolder.iconView = inflatedView.findViewById(contentLayout.getIconId());
                viewHolder.primaryView = inflatedView.findViewById(contentLayout.getPrimaryId());
                viewHolder.titleView = inflatedView.findViewById(contentLayout.getTitleId());
                viewHolder.adChoiceView = inflatedView.findViewById(contentLayout.getChoiceId());
                bindViews(container, inflatedView, viewHolder, nativeAd, vendorName);
                contentView = container;
            }
        }

        return contentView;
    }

    /**
     * Shows the wrapped ad's new assets in the container already built for it.
     */
    private void refresh() {
        if (contentView != null) {
            contentView.bind(nativeAd, vendorName);
        }
    }

    public void setTargetSizesPX(int iconWPX, int iconHPX, int primaryWPX, int primaryHPX) {
        iconWidthPX = iconWPX;
        iconHeightPX = iconHPX;
        primaryWidthPX = primaryWPX;
        primaryHeightPX = primaryHPX;
    }

    public void setBitmapConfig(Bitmap.Config config) {
        bitmapConfig = config;
    }


    private void bindViews(NativeAdContainer container, View contentView, AdViewHolder viewHolder, NativeAd ad, String vendorName) {
        // The container copies the content's height policy: a MATCH_PARENT root height gives a
        // container that fills its parent, while any other height, or no params at all, gives full
        // width and WRAP_CONTENT height.
        container.setLayoutParams((null == contentView.getLayoutParams() || contentView.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT) ? new ViewGroup.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        container.addContentView(contentView);

        // set views and bind
        if (viewHolder.titleView instanceof TextView) {
            container.setAdTitleView((TextView) viewHolder.titleView);
        }
        // A subtitle that is null, empty or whitespace only (for example "  ", which trims to "")
        // makes the shared text view show the body; otherwise it shows the subtitle.
        if (viewHolder.descView instanceof TextView) {
            if (TextUtils.isEmpty(ad.getSubtitle()) || TextUtils.isEmpty(ad.getSubtitle().trim())) {
                container.setAdBodyView((TextView) viewHolder.descView);
            } else {
                container.setAdSubTitleView((TextView) viewHolder.descView);
            }
        } else {
            if (viewHolder.bodyView instanceof TextView) {
                container.setAdBodyView((TextView) viewHolder.bodyView);
            }
            if (viewHolder.subtitleView instanceof TextView) {
                if (TextUtils.isEmpty(ad.getSubtitle()) || TextUtils.isEmpty(ad.getSubtitle().trim())) {
                    container.setAdBodyView((TextView) viewHolder.subtitleView);
                } else {
                    container.setAdSubTitleView((TextView) viewHolder.subtitleView);
                }
            }
        }

        if (viewHolder.actionView != null) {
            container.setAdActionView(viewHolder.actionView);
        }

        if (viewHolder.adChoiceView instanceof ViewGroup) {
            container.setAdChoiceView((ViewGroup) viewHolder.adChoiceView);
        }

        View iconView = viewHolder.iconView;
        // Without an icon URL the icon view is hidden with GONE and never registered, so the
        // container has no icon to fill.
        if (TextUtils.isEmpty(ad.getIconUrl())) {
            if (iconView != null) {
                iconView.setVisibility(View.GONE);
            }
        } else {
            // Icon views of any other type are left as they are and not registered with the
            // container.
            if (iconView instanceof AcbNativeAdIconView) {
                if (iconHeightPX > 0 && iconWidthPX > 0) {
                    ((AcbNativeAdIconView) iconView).setTargetSizePX(iconWidthPX, iconHeightPX);
                }

                if (null != bitmapConfig) {
                    ((AcbNativeAdIconView) iconView).setBitmapConfig(bitmapConfig);
                }

                container.setAdIconView((AcbNativeAdIconView) iconView);
            }
        }

        View primaryView = viewHolder.primaryView;
        if (primaryView instanceof AcbNativeAdPrimaryView) {
            if (primaryWidthPX > 0 && primaryHeightPX > 0) {
                ((AcbNativeAdPrimaryView) primaryView).setTargetSizePX(primaryWidthPX, primaryHeightPX);
            }

            if (null != bitmapConfig) {
                ((AcbNativeAdPrimaryView) primaryView).setBitmapConfig(bitmapConfig);
            }

            // For this vendor the primary image is fitted whole inside the view instead of using
            // the view's default scale type.
            if (ad.getConfig().getVendorName().equalsIgnoreCase("facebooknative")) {
                ((AcbNativeAdPrimaryView) primaryView).setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            container.setAdPrimaryView((AcbNativeAdPrimaryView) primaryView);
        }


        // Read back from the container after registration, so the bubble animation only applies to
        // a FlashBubbleTextView registered as the action view.
        if (container.getAdActionView() instanceof FlashBubbleTextView) {
            bubbleView = (FlashBubbleTextView) container.getAdActionView();
        }

        // Binding comes last so every view set above is already registered when the ad's assets
        // are applied.
        container.bind(ad, vendorName);
    }

    //bubble
    public void startBubbleLoop() {
        if (destroyed) return;
        if (bubbleView == null) return;


        // The loop is driven by the placement's vendor config; when bubbles are disabled nothing
        // animates and no handler is created.
        final VendorConfig.FlashButtonConfig bubbleConfig = getConfig().getBubbleConfig();
        if (bubbleConfig.isBubbleEnabled()) {
            bubbleView.setNeedBubble(bubbleConfig.isNeedBubble());
            bubbleView.startAnimation();

            // The Handler attaches to the calling thread's Looper, so this method must run on a
            // thread that has one, normally the main thread.
            handler = new Handler();
            refreshTask = new Runnable() {
                @Override
                public void run() {
                    bubbleView.startAnimation();
                }
            };

            bubbleView.setAnimationStateListener(new FlashBubbleTextView.AnimationStateListener() {
                @Override
                public void onAnimationEnd() {
                    // A negative maximum repeats without end. Otherwise, with a maximum of 3, the
                    // ends of the first and second animations raise loopCount to 1 and 2 and post
                    // a repeat, while the third end raises it to 3 and stops, giving three
                    // animations in all.
                    if (bubbleConfig.getMaxLoop() < 0 || ++loopCount < bubbleConfig.getMaxLoop()) {
                        // releaseResources clears the handler, so an animation that ends after
                        // release posts nothing.
                        if (null != handler) {
                            handler.postDelayed(refreshTask, bubbleConfig.getIntervalMs());
                        }
                    }
                }
            });
        }
    }


    @Override
    public void release() {
        // Releases the wrapped ad before the base class release.
        if (nativeAd != null) {
            nativeAd.release();
        }
        super.release();
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();
        destroyed = true;
        if (handler != null) {
            // Removes a repeat that is already posted but has not yet run.
            handler.removeCallbacks(refreshTask);
            handler = null;
        }
    }


    /**
     * Plain holder of the views found in the inflated layout; any field may stay null when the
     * layout lacks that view.
     */
    public static class AdViewHolder {
        public View iconView;
        public View primaryView;
        public View adChoiceView;
        public View titleView;
        public View subtitleView;
        public View descView;
        public View bodyView;
        public View actionView;
    }

}
