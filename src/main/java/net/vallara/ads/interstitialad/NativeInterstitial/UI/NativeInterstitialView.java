package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.vallara.ads.base.NativeAd;

/**
 * A full-screen layout of a native ad's texts: title, subtitle, body and the call to action.
 */
public class NativeInterstitialView extends LinearLayout {

    public NativeInterstitialView(Context context, NativeAd ad) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addText(ad.getTitle());
        addText(ad.getSubtitle());
        addText(ad.getBody());
        Button action = new Button(context);
        action.setText(ad.getCallToAction());
        addView(action);
    }

    private void addText(String text) {
        if (text != null && !text.isEmpty()) {
            TextView view = new TextView(getContext());
            view.setText(text);
            addView(view);
        }
    }
}
