/*
 * TextView that draws a moving light band over its text and can also pulse its scale.
 * startAnimation drives a one-second ValueAnimator from 0 to 1. Its progress feeds the bubble
 * scale and onDraw, which shifts a gradient shader across the view. onSizeChanged must have built
 * that shader before any band is drawn. When a run finishes without being cancelled, the listener
 * is told.
 */
package net.vallara.ads.expressad.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The call-to-action text: each startAnimation() sweeps a light flash across it once and, when a
 * bubble is wanted, swells it a little and back, then tells the listener the run has ended.
 */
public class FlashBubbleTextView extends TextView {

    public interface AnimationStateListener {
        void onAnimationEnd();
    }

    private static final long DURATION_MS = 1000;
    /**
     * Peak extra scale: at progress 0.5 the view is drawn at 1.1 times its size.
     */
    private static final float BUBBLE_SCALE = 0.1f;

    private final Paint flashPaint = new Paint();
    private final Matrix flashMatrix = new Matrix();
    private ValueAnimator animator;
    /**
     * -1 means no run is active, so onDraw draws no band.
     */
    private float progress = -1;
    private boolean needBubble;
    private AnimationStateListener animationStateListener;

    public FlashBubbleTextView(Context context) {
        super(context);
    }

    public FlashBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedBubble(boolean needBubble) {
        this.needBubble = needBubble;
    }

    public void setAnimationStateListener(AnimationStateListener animationStateListener) {
        this.animationStateListener = animationStateListener;
    }

    public void startAnimation() {
        if (animator != null) {
            // Cancelling the earlier run fires its onAnimationEnd with cancelled set, which resets
            // scale and progress but skips the listener.
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                if (needBubble) {
                    // sin(pi * p) rises from 0 to 1 at the midpoint and falls back to 0; e.g. p =
                    // 0.5 gives scale 1.1, and p = 0.25 about 1.071.
                    float scale = 1 + BUBBLE_SCALE * (float) Math.sin(Math.PI * progress);
                    setScaleX(scale);
                    setScaleY(scale);
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // One flag per run, since each startAnimation registers a new listener.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets however the run ended, so the view never stays enlarged or highlighted.
                progress = -1;
                setScaleX(1f);
                setScaleY(1f);
                invalidate();
                if (!cancelled && animationStateListener != null) {
                    animationStateListener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        // Skips the band while idle, and before the first layout, when no shader exists yet.
        if (progress < 0 || flashPaint.getShader() == null) {
            return;
        }
        // The band moves from just left of the view to just right of it.
        float band = w / 3f;
        // The offset runs from -band to w; e.g. w = 300 gives band 100, which spans -100..0 at
        // progress 0 and 300..400 at 1, off the view both times.
        flashMatrix.setTranslate(-band + progress * (w + band), 0);
        flashPaint.getShader().setLocalMatrix(flashMatrix);
        // CLAMP carries the gradient's transparent end colors beyond the band, so filling the
        // whole view paints only the band.
        canvas.drawRect(0, 0, w, getHeight(), flashPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilt on each size change, because the band's width depends on w.
        super.onSizeChanged(w, h, oldw, oldh);
        // A band a third of the width wide.
        flashPaint.setShader(new LinearGradient(0, 0, w / 3f, 0,
                new int[]{Color.TRANSPARENT, 0x80FFFFFF, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
    }
}
