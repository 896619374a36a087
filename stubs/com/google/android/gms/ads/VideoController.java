package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' VideoController of a native ad. The stand-in's native ads carry
 * images only.
 */
public final class VideoController {
    private final boolean videoContent;

    public VideoController(boolean videoContent) {
        this.videoContent = videoContent;
    }

    public boolean hasVideoContent() {
        return videoContent;
    }
}
