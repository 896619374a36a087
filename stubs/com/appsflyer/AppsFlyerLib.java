// Stand-in for the AppsFlyer attribution SDK (the service cannot be had here). start() attributes
// the install from the referrer Google Play hands the app (the INSTALL_REFERRER broadcast, e.g.
// "pid=ads&c=spring&af_c_id=7&af_adset=a&af_adset_id=3&af_prt=agency"): a referrer naming a media
// source makes a non-organic install, none an organic one. The conversion data reaches the
// listener on the main looper, at start and again when a referrer arrives later.
package com.appsflyer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void start(final Context context, final AppsFlyerConversionListener listener) {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String referrer = intent.getStringExtra("referrer");
                context.getSharedPreferences("appsflyer_stand_in", Context.MODE_PRIVATE).edit()
                        .putString("referrer", referrer).apply();
                report(context, listener);
            }
        }, new IntentFilter("com.android.vending.INSTALL_REFERRER"), Context.RECEIVER_EXPORTED);
        report(context, listener);
    }

    private void report(Context context, final AppsFlyerConversionListener listener) {
        // The real SDK receives conversion data from AppsFlyer's servers; here only the referrer
        // stored on this device is read.
        Uri referrer = Uri.parse("?" + context.getSharedPreferences("appsflyer_stand_in", Context.MODE_PRIVATE)
                .getString("referrer", ""));
        final Map<String, Object> data = new HashMap<>();
        String mediaSource = referrer.getQueryParameter("pid");
        data.put("af_status", mediaSource == null ? "Organic" : "Non-organic");
        String[][] fields = {{"pid", "media_source"}, {"c", "campaign"}, {"af_c_id", "campaign_id"},
                {"af_prt", "agency"}, {"af_adset", "adset"}, {"af_adset_id", "adset_id"}};
        for (String[] field : fields) {
            if (referrer.getQueryParameter(field[0]) != null) {
                data.put(field[1], referrer.getQueryParameter(field[0]));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConversionDataSuccess(data);
            }
        });
    }
}
