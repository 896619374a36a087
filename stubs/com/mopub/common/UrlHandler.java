package com.mopub.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.EnumSet;

/**
 * Stand-in for MoPub's UrlHandler: an about: URL is ignored when that is allowed, any other URL
 * is opened in a browser or the app it links to when one of the opening actions is allowed.
 */
public class UrlHandler {
    private final EnumSet<UrlAction> supportedActions;

    UrlHandler(EnumSet<UrlAction> supportedActions) {
        this.supportedActions = supportedActions;
    }

    public void handleUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        if ("about".equals(uri.getScheme()) && supportedActions.contains(UrlAction.IGNORE_ABOUT_SCHEME)) {
            return;
        }
        // Opens any scheme with ACTION_VIEW and never acts on the in-app browser, share or
        // fallback actions, which MoPub's handler does.
        if (supportedActions.contains(UrlAction.OPEN_NATIVE_BROWSER) || supportedActions.contains(UrlAction.FOLLOW_DEEP_LINK)) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static class Builder {
        private final EnumSet<UrlAction> supportedActions = EnumSet.noneOf(UrlAction.class);

        public Builder withSupportedUrlActions(UrlAction first, UrlAction... others) {
            supportedActions.add(first);
            for (UrlAction action : others) {
                supportedActions.add(action);
            }
            return this;
        }

        public UrlHandler build() {
            return new UrlHandler(supportedActions);
        }
    }
}
