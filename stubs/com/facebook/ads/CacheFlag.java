package com.facebook.ads;

import java.util.EnumSet;

/**
 * Stand-in for Facebook Audience Network's CacheFlag: which assets a load caches.
 */
public enum CacheFlag {
    ICON, IMAGE, VIDEO;

    public static final EnumSet<CacheFlag> ALL = EnumSet.allOf(CacheFlag.class);
}
