package com.mopub.nativeads;

/**
 * Stand-in for MoPub's ViewBinder: the layout a renderer inflates (0 = the caller binds views).
 */
public class ViewBinder {
    final int layoutId;

    ViewBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    public static class Builder {
        private final int layoutId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public ViewBinder build() {
            return new ViewBinder(layoutId);
        }
    }
}
