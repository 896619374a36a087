package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' VideoController of a native ad; b() = hasVideoContent keeps the
 * written name. The stand-in's native ads carry images only.
 */
public final class VideoController {
    private final boolean videoContent;

    public VideoController(boolean videoContent) {
        this.videoContent = videoContent;
    }

    public boolean b() {
        return videoContent;
    }
}
