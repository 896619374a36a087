package com.mopub.nativeads;

import android.widget.ImageView;

/**
 * Stand-in for MoPub's NativeImageHelper. The stand-in fetches no images: the view is left empty
 * and keeps the URL as its content description.
 */
public class NativeImageHelper {
    public static void loadImageView(String url, ImageView imageView) {
        // MoPub's downloads the image into the view.
        imageView.setContentDescription(url);
    }
}
