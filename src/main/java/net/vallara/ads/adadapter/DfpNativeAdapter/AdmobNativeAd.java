/*
 * Wraps one Google Mobile Ads native ad, either a content ad or an app-install ad, behind the base
 * NativeAd interface. The constructor picks the kind from whichever argument is non-null, and
 * every getter reads from that ad and turns null into "". For custom layouts, buildAdView wraps
 * the container's views in a NativeAppInstallAdView or NativeContentAdView, using the MediaView
 * stored by fillPrimaryView and the set saved by registerClickableViews to decide which views are
 * handed over. releaseResources destroys the ad and drops every view reference, after which the
 * getters return "".
 */
package net.vallara.ads.adadapter.DfpNativeAdapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.NativeAdContainer;
import net.vallara.ads.base.NativeAd;
import net.vallara.ads.base.VendorConfig;
import net.vallara.ads.common.util.Logger;

public class AdmobNativeAd extends NativeAd {

    private String logTag = "AcbLog.AcbAdmobNativeAd";
    private NativeContentAd contentAd;
    private NativeAppInstallAd appInstallAd;
    private AdType adType;
    private NativeAppInstallAdView appInstallAdView;
    private NativeContentAdView contentAdView;
    private Set<View> clickableViews;
    private com.google.android.gms.ads.formats.MediaView mediaView;

    /**
     * When both ads are non-null the content ad wins and the app-install ad is ignored. When both
     * are null, adType stays null, so every getter returns "", hasMissingViews returns false and
     * buildAdView falls back to the base layout.
     */
    AdmobNativeAd(VendorConfig adData, NativeContentAd nativeContentAd, NativeAppInstallAd nativeAppInstallAd) {
        super(adData);
        if (nativeContentAd != null) {
            adType = AdType.CONTENT;
            this.contentAd = nativeContentAd;
        } else if (nativeAppInstallAd != null) {
            adType = AdType.APP;
            this.appInstallAd = nativeAppInstallAd;
        } else {
            Logger.error(logTag, "set null ad");
        }
    }


    @Override
    protected void fillPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {
        // Each call creates a fresh MediaView and overwrites the field, so buildAdView attaches
        // the one from the most recent call, or null if this method never ran.
        mediaView = new com.google.android.gms.ads.formats.MediaView(context);
        ViewParent vp = mediaView.getParent();
        if(vp !=null && vp instanceof ViewGroup) {
            ((ViewGroup)vp).removeView(mediaView);
        }
        primaryView.attachView(mediaView);
    }

    /** A tap on the ad's view, which Google reports to the loader's AdListener. */
    void onAdClicked() {
        notifyClicked();
    }

    @Override
    protected void registerClickableViews(View containerView, List<View> clickableViews) {
        // The list is copied into a set so buildAdView can test membership cheaply. While this
        // field is null, buildAdView registers every present container view. Once it is set, only
        // views found in the set are registered. A null list makes the HashSet constructor throw
        // NullPointerException.
        this.clickableViews = new HashSet<>(clickableViews);
    }

    @Override
    public boolean supportsCustomLayout() {
        return true;
    }

    @Override
    public void applyOptions(int options, boolean enabled, OptionsListener listener) {
        // Clears the extraOption bits from options before delegating, so that option never reaches
        // the base class for this ad, while all other bits pass through unchanged.
        super.applyOptions(options & ~extraOption, enabled, listener);
    }

    @Override
    public String getBody() {
        // The value comes from getBody() on whichever ad is set, converted with String.valueOf. Null
        // becomes "".
        Object body = null;
        if (adType == AdType.APP && appInstallAd != null) {
            body = appInstallAd.getBody();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            body = contentAd.getBody();
        }
        if (body == null) {
            return "";
        }
        return String.valueOf(body);
    }

    // Returns true when the container lacks a view that this ad needs
    @Override
    public boolean hasMissingViews(NativeAdContainer containerView) {
        // All six views are read once up front. The icon view is checked only for app-install ads,
        // and the action view counts only for them.
        View adTitleView = containerView.getAdTitleView();
        View adBodyView = containerView.getAdBodyView();
        View adActionView = containerView.getAdActionView();
        AcbNativeAdIconView adIconView = containerView.getAdIconView();
        View adCornerView = containerView.getAdCornerView();
        ViewGroup adChoiceView = containerView.getAdChoiceView();
        // The corner and choice views are always required. The title view is required only when
        // the ad's getHeadline() is non-null. A missing body view counts only when getBody() is
        // non-null.
        if (adType == AdType.CONTENT && contentAd != null) {
            if (adCornerView != null && adChoiceView != null
                    && (adTitleView != null || contentAd.getHeadline() == null)) {
                return adBodyView == null && contentAd.getBody() != null;
            } else {
                return true;
            }
        } else if (adType == AdType.APP && appInstallAd != null) {
            // Same rules as for content ads. In addition, the icon view is required only when
            // getIcon() is non-null, and a missing action view counts only when getCallToAction()
            // is non-null.
            if (adCornerView != null && adChoiceView != null
                    && (adTitleView != null || appInstallAd.getHeadline() == null)
                    && (adIconView != null || appInstallAd.getIcon() == null)) {
                return (adBodyView == null && appInstallAd.getBody() != null) || (adActionView == null && appInstallAd.getCallToAction() != null);
            } else {
                return true;
            }
        }
        // No ad is set, for example after releaseResources, so nothing is reported missing.
        return false;
    }

    @Override
    public View buildAdView(NativeAdContainer containerView, Context context, View primaryView) {

        // Logging only. The video check goes through the ad's VideoController, which only the
        // app-install branch queries.
        if (appInstallAd != null) {
            Logger.debug(getClass().getName(), "AppInstallAd " + (appInstallAd.getVideoController().hasVideoContent() ? "has Video Content" : "does not have Video Content"));
        } else if (contentAd != null) {
            Logger.debug(getClass().getName(), "ContentAd does not have Video Content");
        }

        // When the container asks for the default layout, the base class builds the view and none
        // of the Google ad view wrapping below runs.
        if (useDefaultLayout(containerView)) {
            return super.buildAdView(containerView, context, primaryView);
        } else if (adType == AdType.APP && appInstallAd != null) {
            appInstallAdView = new NativeAppInstallAdView(context);
            // A view is registered as the headline asset only when it exists and either no
            // clickable set was given or the set contains it. The same rule applies to the body,
            // action and icon views below.
            if (containerView.getAdTitleView() != null && (clickableViews == null || clickableViews.contains(containerView.getAdTitleView()))) {
                appInstallAdView.setHeadlineView(containerView.getAdTitleView());
            }

            if (containerView.getAdBodyView() != null && (clickableViews == null || clickableViews.contains(containerView.getAdBodyView()))) {
                appInstallAdView.setBodyView(containerView.getAdBodyView());
            }

            if (containerView.getAdActionView() != null && (clickableViews == null || clickableViews.contains(containerView.getAdActionView()))) {
                appInstallAdView.setCallToActionView(containerView.getAdActionView());
            }

            if (containerView.getAdIconView() != null && (clickableViews == null || clickableViews.contains(containerView.getAdIconView()))) {
                // The icon container is not registered itself. Only its inner image view is, and
                // it is skipped when that image view is null.
                if (containerView.getAdIconView().getImageView() != null) {
                    appInstallAdView.setIconView(containerView.getAdIconView().getImageView());
                }
            }

            // The media view is registered only when the container has a primary view slot.
            if (containerView.getAdPrimaryView() != null) {
                appInstallAdView.setMediaView(mediaView);
            }


            // setNativeAd is called after all asset views are assigned, so the Google view binds
            // the ad to the views chosen above.
            appInstallAdView.setNativeAd(appInstallAd);
            ViewGroup.LayoutParams layoutParams = primaryView.getLayoutParams();
            // The primary view keeps its own width and height. Without layout params, both
            // dimensions fall back to WRAP_CONTENT.
            appInstallAdView.addView(primaryView, (layoutParams == null) ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.width, (layoutParams == null) ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.height);
            appInstallAdView.setVisibility(View.VISIBLE);
            return appInstallAdView;
        } else if (adType == AdType.CONTENT && contentAd != null) {
            contentAdView = new NativeContentAdView(context);
            if (containerView.getAdTitleView() != null && (clickableViews == null || clickableViews.contains(containerView.getAdTitleView()))) {
                contentAdView.setHeadlineView(containerView.getAdTitleView());
            }

            if (containerView.getAdBodyView() != null && (clickableViews == null || clickableViews.contains(containerView.getAdBodyView()))) {
                contentAdView.setBodyView(containerView.getAdBodyView());
            }

            if (containerView.getAdActionView() != null && (clickableViews == null || clickableViews.contains(containerView.getAdActionView()))) {
                contentAdView.setCallToActionView(containerView.getAdActionView());
            }

            if (containerView.getAdIconView() != null && (clickableViews == null || clickableViews.contains(containerView.getAdIconView()))) {
                if (containerView.getAdIconView().getImageView() != null) {
                    // Content ads have no icon asset, so the icon image view is used as the logo
                    // view, matching getIconUrl, which reads getLogo for content ads.
                    contentAdView.setLogoView(containerView.getAdIconView().getImageView());
                }
            }

            if (containerView.getAdPrimaryView() != null) {
                contentAdView.setMediaView(mediaView);
            }

            contentAdView.setNativeAd(contentAd);
            ViewGroup.LayoutParams layoutParams = primaryView.getLayoutParams();
            contentAdView.addView(primaryView, (layoutParams == null) ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.width, (layoutParams == null) ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.height);
            contentAdView.setVisibility(View.VISIBLE);
            return contentAdView;
        } else {
            // Reached when adType is set but its ad has been released and nulled.
            return super.buildAdView(containerView, context, primaryView);
        }

    }

    @Override
    public String getTitle() {
        // The headline is read a second time when the first read is empty. The retry's outcome is
        // logged as an analytics event with result success or failure, and the second value is
        // returned even if it is also empty.
        String readTitle = readHeadline();
        if (!TextUtils.isEmpty(readTitle)) {
            return readTitle;
        } else {
            String tryAgain = readHeadline();
            net.vallara.ads.base.stats.AnalyticsLogger.logEvent("AcbAd_getAdmobTitleAgain", TextUtils.isEmpty(tryAgain) ? new String[]{"result", "failure"} : new String[]{"result", "success"});
            return tryAgain;
        }
    }

    @Override
    public String getImageUrl() {
        List<com.google.android.gms.ads.formats.NativeAd.Image> images = null;
        if (adType == AdType.APP && appInstallAd != null) {
            images = appInstallAd.getImages();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            images = contentAd.getImages();
        }

        // Returns the URI of the first image that is non-null and has a non-null URI. For example,
        // with [null, image without URI, image with URI], the third image's URI is returned. With
        // no usable image, the result is "".
        if (images != null && !images.isEmpty()) {
            for (com.google.android.gms.ads.formats.NativeAd.Image image : images) {
                if (image == null) {
                    continue;
                }
                Uri imageUri = image.getUri();
                if (imageUri == null) {
                    continue;
                }
                return imageUri.toString();
            }
            return "";
        } else {
            return "";
        }

    }

    @Override
    public String getCallToAction() {
        Object callToAction = null;
        if (adType == AdType.APP && appInstallAd != null) {
            callToAction = appInstallAd.getCallToAction();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            callToAction = contentAd.getCallToAction();
        }
        if (callToAction == null) {
            return "";
        }
        return String.valueOf(callToAction);
    }

    @Override
    public void preloadMedia() {
    }

    @Override
    public String getIconUrl() {
        com.google.android.gms.ads.formats.NativeAd.Image iconImage = null;
        if (adType == AdType.APP && appInstallAd != null) {
            iconImage = appInstallAd.getIcon();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            iconImage = contentAd.getLogo();
        }
        if (iconImage == null) {
            return "";
        } else {
            // Only Error is caught here, not Exception. It is reported to Crashlytics, any failure
            // while reporting is swallowed, and the method then returns "".
            try {
                Uri iconUri = iconImage.getUri();
                if (iconUri != null) {
                    return iconUri.toString();
                }
            } catch (Error e) {
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable ignored){}
            }
            return "";
        }
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getAdvertiser() {
        return "";
    }

    public void resumeAd() {
        handleResume();
    }

    protected void pauseAd() {
        handlePause();
    }

    @Override
    protected void releaseResources() {
        // The base class releases first. Each ad is then destroyed and nulled, so a second call
        // skips both blocks and later getters return "".
        super.releaseResources();

        // This step runs only when the ad has video content and a view was built. It happens
        // before destroy() and before the reference is dropped.
        if (appInstallAd != null) {
            if (appInstallAd.getVideoController().hasVideoContent() && appInstallAdView != null) {
                appInstallAdView.setMediaView(null);
                appInstallAdView.setNativeAd(appInstallAd);
            }
            appInstallAd.destroy();
            appInstallAd = null;
        }

        if (contentAd != null) {
            if (contentAd.getVideoController().hasVideoContent() && contentAdView != null) {
                contentAdView.setMediaView(null);
                contentAdView.setNativeAd(contentAd);
            }
            contentAd.destroy();
            contentAd = null;
        }

        // View references and the clickable set are dropped whether or not an ad was present.
        appInstallAdView = null;
        contentAdView = null;
        if (clickableViews != null) {
            clickableViews.clear();
        }
        clickableViews = null;
        mediaView = null;
    }


    /**
     * Shared by getTitle for both reads. It picks the headline of whichever ad matches adType,
     * returns "" for null and otherwise converts with String.valueOf.
     */
    private String readHeadline() {
        Object adTitle = null;
        if (adType == AdType.APP && appInstallAd != null) {
            adTitle = appInstallAd.getHeadline();
        } else if (adType == AdType.CONTENT && contentAd != null) {
            adTitle = contentAd.getHeadline();
        }
        if (adTitle == null) {
            return "";
        }
        return String.valueOf(adTitle);
    }
}
