/*
 * Each callback first runs the Cocos2dxActivity version and then the h5adapter managers. The
 * exception is onDestroy, which destroys the banner before the superclass tears down. onCreate
 * hands this activity to JsBridge and BannerAdManager, and onActivityResult passes every result,
 * whatever its request code, to FacebookLoginManager.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import h5adapter.BannerAdManager;
import h5adapter.FacebookLoginManager;
import h5adapter.InterstitialAdManager;
import h5adapter.JsBridge;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It hands itself to the bridge, the Facebook login and the banner, and
 * forwards its lifecycle to them.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JsBridge.getInstance().init(this);
        BannerAdManager.getInstance().setActivity(this);
        InterstitialAdManager.getInstance().initRestartAd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from an interstitial: its close is sent first, so the restart ad waits its interval.
        InterstitialAdManager.getInstance().onActivityResume();
        InterstitialAdManager.getInstance().showRestartInterstitial();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An interstitial that covers the game has shown, which ends its one-second show check.
        InterstitialAdManager.getInstance().cancelPendingCheck();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The banner is released while the activity is still intact, before super.onDestroy runs.
        BannerAdManager.getInstance().destroy();
        super.onDestroy();
    }
}
