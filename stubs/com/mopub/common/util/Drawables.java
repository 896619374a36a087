package com.mopub.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for MoPub's bundled drawables: the privacy information icon, as a plain grey square.
 */
public enum Drawables {
    NATIVE_PRIVACY_INFORMATION_ICON(Color.GRAY);

    private final int color;

    Drawables(int color) {
        this.color = color;
    }

    public Drawable createDrawable(Context context) {
        // MoPub's returns its bundled privacy icon image instead.
        return new ColorDrawable(color);
    }
}
