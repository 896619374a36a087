package com.google.android.gms.ads.formats;

import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' NativeAd, the assets shared by the app-install ad (g) and the
 * content ad (i), which the first commit names in obfuscated form and whose member names it keeps:
 * b() headline, c() images, d() body, f() call to action. Image (obfuscated c_2.b_2): b() = getUri.
 */
public abstract class NativeAd {
    private CharSequence headline;
    private CharSequence body;
    private CharSequence callToAction;
    private List<Image> images;
    protected Image icon;
    protected final VideoController videoController = new VideoController(false);
    protected boolean destroyed;
    final AdListener adListener;

    NativeAd(String adUnitId, String callToAction, AdListener adListener) {
        this.adListener = adListener;
        this.headline = "Ad of " + adUnitId;
        this.body = "Served for the ad unit " + adUnitId;
        this.callToAction = callToAction;
        this.images = Collections.singletonList(new Image(Uri.parse("https://ads.invalid/" + Uri.encode(adUnitId) + "/image.png")));
        this.icon = new Image(Uri.parse("https://ads.invalid/" + Uri.encode(adUnitId) + "/icon.png"));
    }

    public CharSequence b() {
        return headline;
    }

    public List<Image> c() {
        return images;
    }

    public CharSequence d() {
        return body;
    }

    public CharSequence f() {
        return callToAction;
    }

    protected void destroy() {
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

        public Uri b() {
            return uri;
        }
    }
}
