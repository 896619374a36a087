/*
 * Package-private, so only the classes in this package can use it.
 */
package net.vallara.ads.adadapter.DfpNativeAdapter;

/**
 * The kind of Google native ad an AdmobNativeAd holds: a content ad or an app-install ad.
 */
enum AdType {
    CONTENT,
    APP
}
