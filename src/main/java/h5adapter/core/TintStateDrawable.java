/*
 * A StateListDrawable that shows one drawable for every state. A color filter tints it while
 * pressed and is cleared otherwise.
 */
package h5adapter.core;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class TintStateDrawable extends StateListDrawable {

    private int highlightColor = Color.LTGRAY;
    private boolean colorFilterEnabled = false;

    public TintStateDrawable(Drawable drawable) {
        super();
        addState(StateSet.WILD_CARD, drawable);
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;

        for (int state: states) {
            if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
        }

        // With colorFilterEnabled false, the default, pressing multiplies each color channel by
        // LTGRAY's 0xCC, about 80 percent, which darkens the image. When the flag is enabled, a
        // zero multiply plus highlightColor paints every pixel in that color while keeping its
        // alpha.
        if (pressed) {
            if (colorFilterEnabled)
                setColorFilter(new LightingColorFilter(0, highlightColor));
            else
                setColorFilter(new LightingColorFilter(Color.LTGRAY, 0));
        } else {
            clearColorFilter();
        }

        return super.onStateChange(states);
    }

}
