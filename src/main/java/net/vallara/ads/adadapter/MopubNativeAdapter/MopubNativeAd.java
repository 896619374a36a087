/*
 * Wraps a MoPub SDK native ad as the library's own NativeAd, reading its text and image assets
 * from the SDK's StaticNativeAd when the loaded ad is one. The constructor forwards the SDK's
 * impression and click callbacks to notifyDisplayed and notifyClicked. registerContainer first
 * does the base registration, then has the SDK prepare the container's content view and fills the
 * AdChoices view with a privacy-information icon. contentView is the state shared between
 * registration and teardown: it is set only after prepare succeeds, so unregisterViews clears the
 * SDK's hold on that view only when it was prepared. release destroys both SDK objects after the
 * base release.
 */
package net.vallara.ads.adadapter.MopubNativeAdapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mopub.common.UrlAction;
import com.mopub.common.UrlHandler;
import com.mopub.common.util.Drawables;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeImageHelper;
import com.mopub.nativeads.StaticNativeAd;

import java.util.List;

import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.base.ContainerView.NativeAdContainer;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.util.Logger;

public class MopubNativeAd extends net.vallara.ads.base.NativeAd {
    /**
     * Stays null when the SDK ad has no static base ad; every asset getter, registerContainer and
     * release check it before use.
     */
    private StaticNativeAd staticNativeAd;
    /**
     * Set only in registerContainer right after prepare; a non-null value means the SDK holds this
     * view and unregisterViews must clear it.
     */
    private View contentView;
    private Context context;
    private NativeAd nativeAd;

    public MopubNativeAd(VendorConfig config, Context context, NativeAd nativeAd) {
        super(config);
        this.context = context;
        this.nativeAd = nativeAd;
        this.staticNativeAd = null;
        if (nativeAd != null) {
            BaseNativeAd baseNativeAd = nativeAd.getBaseNativeAd();
            // instanceof is also false for a null base ad, so staticNativeAd stays null in that
            // case.
            if (baseNativeAd instanceof StaticNativeAd) {
                staticNativeAd = (StaticNativeAd) baseNativeAd;
            }
        }

        // Impressions and clicks reach the base class only through this listener, which the SDK
        // drives from the view later given to prepare.
        this.nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
            @Override public void onImpression(View view) {
                notifyDisplayed();
            }

            @Override public void onClick(View view) {
                Logger.info("AcbMopubNativeAd", "onAdClick");
                notifyClicked();
            }
        });
    }

    /**
     * No subtitle is read from the SDK ad, so callers always get null here.
     */
    @Override public String getSubtitle() {
        return null;
    }

    @Override public String getTitle() {
        if (staticNativeAd == null) {
            return null;
        }
        return staticNativeAd.getTitle();
    }

    @Override public String getBody() {
        if (staticNativeAd == null) {
            return null;
        }
        return staticNativeAd.getText();
    }

    @Override public String getIconUrl() {
        if (staticNativeAd == null) {
            return null;
        }
        return staticNativeAd.getIconImageUrl();
    }

    @Override public String getImageUrl() {
        if (staticNativeAd == null) {
            return null;
        }
        return staticNativeAd.getMainImageUrl();
    }

    @Override public String getCallToAction() {
        if (staticNativeAd == null) {
            return null;
        }
        return staticNativeAd.getCallToAction();
    }

    /**
     * Returns an empty string rather than null, unlike the asset getters when no static ad exists.
     */
    @Override public String getAdvertiser() {
        return "";
    }

    /**
     * Always true; validity does not depend on which assets the SDK ad carries.
     */
    @Override public boolean isValid() {
        return true;
    }

    /**
     * Does nothing unless registerContainer got past its guards; nulling contentView afterwards
     * makes a second call a no-op.
     */
    @Override public void unregisterViews() {
        if (contentView != null) {
            staticNativeAd.clear(contentView);
            staticNativeAd.setNativeEventListener(null);
            contentView = null;
        }
    }

    @Override protected void registerClickableViews(final View containerView, List<View> clickViews) {

    }

    /**
     * Missing means no AdChoices, corner or title view, or neither an icon nor a primary view; for
     * example a container with AdChoices, corner, title and only an icon view returns false.
     */
    @Override public boolean hasMissingViews(NativeAdContainer acbNativeAdContainer) {
        final AcbNativeAdIconView adIconView = acbNativeAdContainer.getAdIconView();
        final AcbNativeAdPrimaryView adPrimaryView = acbNativeAdContainer.getAdPrimaryView();
        final ViewGroup adChoiceView = acbNativeAdContainer.getAdChoiceView();
        final View adCornerView = acbNativeAdContainer.getAdCornerView();
        final View adTitleView = acbNativeAdContainer.getAdTitleView();
        return adChoiceView == null || adCornerView == null || adTitleView == null ||
                (adIconView == null && adPrimaryView == null);
    }

    @Override protected void registerContainer(final NativeAdContainer acbNativeAdContainer) {
        super.registerContainer(acbNativeAdContainer);
        // A released or non-static ad keeps the base registration but skips SDK preparation.
        if (isReleased() || staticNativeAd == null) {
            return;
        }
        // prepare gets the container's content view so the SDK can track impressions and clicks on
        // it.
        staticNativeAd.prepare(acbNativeAdContainer.getContentView());
        contentView = acbNativeAdContainer.getContentView();
        if (acbNativeAdContainer.getAdChoiceView() != null) {
            ImageView ivPrivacyInformationIcon = new ImageView(acbNativeAdContainer.getContext());
            String imageUrl = staticNativeAd.getPrivacyInformationIconImageUrl();
            final String clickUrl = staticNativeAd.getPrivacyInformationIconClickThroughUrl();
            // With no icon URL from the ad, the SDK's bundled privacy icon drawable is used;
            // otherwise the image is loaded from the URL into the new view.
            if (TextUtils.isEmpty(imageUrl)) {
                Drawable privacyInformationIconDrawable = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.createDrawable(acbNativeAdContainer.getContext());
                ivPrivacyInformationIcon.setImageDrawable(privacyInformationIconDrawable);
            } else {
                NativeImageHelper.loadImageView(imageUrl, ivPrivacyInformationIcon);
            }
            // Without a click-through URL the icon is shown but does nothing when tapped.
            if (clickUrl != null) {
                ivPrivacyInformationIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A handler is built on each tap; only the listed URL actions are allowed
                        // when the SDK opens the privacy click-through URL.
                        final UrlHandler urlHandler = new UrlHandler.Builder()
                                .withSupportedUrlActions(
                                        UrlAction.IGNORE_ABOUT_SCHEME,
                                        UrlAction.OPEN_NATIVE_BROWSER,
                                        UrlAction.OPEN_IN_APP_BROWSER,
                                        UrlAction.HANDLE_SHARE_TWEET,
                                        UrlAction.FOLLOW_DEEP_LINK_WITH_FALLBACK,
                                        UrlAction.FOLLOW_DEEP_LINK)
                                .build();
                        urlHandler.handleUrl(acbNativeAdContainer.getContext(), clickUrl);
                    }
                });
            }
            acbNativeAdContainer.getAdChoiceView().setVisibility(View.VISIBLE);
            // Converts 15dp to pixels by display density and truncates, e.g. density 2.625 gives
            // 39.375, cast to 39 px.
            int dimen15Dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                                   acbNativeAdContainer.getContext().getResources().getDisplayMetrics());
            // The icon is added at a square 15dp size inside the AdChoices view made visible just
            // above.
            acbNativeAdContainer.getAdChoiceView().addView(ivPrivacyInformationIcon, dimen15Dp, dimen15Dp);
        }
    }

    @Override public void release() {
        super.release();
        // The SDK objects are destroyed after the base release; a non-static ad has no static one.
        nativeAd.destroy();
        if (staticNativeAd != null) {
            staticNativeAd.destroy();
        }
    }
}
