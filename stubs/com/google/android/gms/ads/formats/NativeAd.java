package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' NativeAd: the assets shared by the app-install ad and the content
 * ad, their video controller and their destroy.
 */
public abstract class NativeAd {
    private CharSequence headline;
    private CharSequence body;
    private CharSequence callToAction;
    private List<Image> images;
    protected Image icon;
    private final VideoController videoController = new VideoController(false);
    protected boolean destroyed;
    final AdListener adListener;

    NativeAd(String adUnitId, String callToAction, AdListener adListener) {
        this.adListener = adListener;
        // Assets are made from the ad unit id here, with image URLs under the reserved .invalid
        // domain, which never resolves; the real ad gets its assets from the ad server.
        this.headline = "Ad of " + adUnitId;
        this.body = "Served for the ad unit " + adUnitId;
        this.callToAction = callToAction;
        this.images = Collections.singletonList(new Image(Uri.parse("https://ads.invalid/" + Uri.encode(adUnitId) + "/image.png")));
        this.icon = new Image(Uri.parse("https://ads.invalid/" + Uri.encode(adUnitId) + "/icon.png"));
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public List<Image> getImages() {
        return images;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public void destroy() {
        destroyed = true;
        headline = body = callToAction = null;
        images = null;
        icon = null;
    }

    public static class Image {
        private final Uri uri;

        Image(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
