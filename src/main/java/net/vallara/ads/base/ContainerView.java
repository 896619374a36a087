/*
 * Builds the views that native ads are drawn in. ContentLayout records which views of an app
 * layout hold which assets. NativeAdContainer holds that content view and its asset views and
 * fills them from a NativeAd in bind. It then lets the ad wrap the content and register clicks and
 * tracking. The icon and main image views share ImageHolder, which downloads and decodes a bitmap
 * on a pool thread. It sets the bitmap on the main thread only if the view still wants that url.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.R;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadManager;

/**
 * The views that ads are laid out in.
 */
public class ContainerView {

    /**
     * An app layout for native ads: the layout and the ids of its asset views (View.NO_ID when
     * the layout has no such view).
     */
    public static class ContentLayout {
        /**
         * Only the layout id is fixed; each asset id is set through the setters below, which
         * return this so they can be chained in one expression.
         */
        private final int layoutId;
        private int iconId = View.NO_ID;
        private int titleId = View.NO_ID;
        private int descId = View.NO_ID;
        private int actionId = View.NO_ID;
        private int choiceId = View.NO_ID;
        private int primaryId = View.NO_ID;

        public ContentLayout(int layoutId) {
            this.layoutId = layoutId;
        }

        public ContentLayout setIconViewId(int iconId) {
            this.iconId = iconId;
            return this;
        }

        public ContentLayout setTitleViewId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public ContentLayout setSubtitleViewId(int descId) {
            this.descId = descId;
            return this;
        }

        public ContentLayout setActionViewId(int actionId) {
            this.actionId = actionId;
            return this;
        }

        public ContentLayout setChoiceViewId(int choiceId) {
            this.choiceId = choiceId;
            return this;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public int getIconId() {
            return iconId;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getDescId() {
            return descId;
        }

        public int getActionId() {
            return actionId;
        }

        public int getChoiceId() {
            return choiceId;
        }

        public int getPrimaryId() {
            return primaryId;
        }
    }

    /**
     * The view a native ad is shown in: the app's content layout plus the asset views picked out
     * of it, and a corner badge marking the ad.
     */
    public static class NativeAdContainer extends FrameLayout {
        /**
         * Asset views picked out of the content view; any may be null when the layout has none,
         * and bind skips the null ones.
         */
        private View contentView;
        private TextView adTitleView;
        private TextView adBodyView;
        private TextView adSubTitleView;
        private View adActionView;
        private ViewGroup adChoiceView;
        private AcbNativeAdIconView adIconView;
        private AcbNativeAdPrimaryView adPrimaryView;
        /**
         * Created once and kept for the container's life; addContentView adds it back after each
         * new content view.
         */
        private final TextView adCornerView;

        public NativeAdContainer(Context context) {
            super(context);
            adCornerView = new TextView(context);
            adCornerView.setText(R.string.acb_ad_corner);
            // Size 8 in the TextView's default unit, scaled pixels.
            adCornerView.setTextSize(8);
        }

        /**
         * The corner badge stays on top of the content, at its top left.
         */
        public void addContentView(View view) {
            contentView = view;
            // Clears the old content and the badge; adding the badge last draws it above the
            // content.
            removeAllViews();
            addView(view);
            addView(adCornerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }

        public View getContentView() {
            return contentView;
        }

        public void setAdTitleView(TextView adTitleView) {
            this.adTitleView = adTitleView;
        }

        public TextView getAdTitleView() {
            return adTitleView;
        }

        public void setAdBodyView(TextView adBodyView) {
            this.adBodyView = adBodyView;
        }

        public TextView getAdBodyView() {
            return adBodyView;
        }

        public void setAdSubTitleView(TextView adSubTitleView) {
            this.adSubTitleView = adSubTitleView;
        }

        public void setAdActionView(View adActionView) {
            this.adActionView = adActionView;
        }

        public View getAdActionView() {
            return adActionView;
        }

        public void setAdChoiceView(ViewGroup adChoiceView) {
            this.adChoiceView = adChoiceView;
        }

        public ViewGroup getAdChoiceView() {
            return adChoiceView;
        }

        public void setAdIconView(AcbNativeAdIconView adIconView) {
            this.adIconView = adIconView;
        }

        public AcbNativeAdIconView getAdIconView() {
            return adIconView;
        }

        public void setAdPrimaryView(AcbNativeAdPrimaryView adPrimaryView) {
            this.adPrimaryView = adPrimaryView;
        }

        public AcbNativeAdPrimaryView getAdPrimaryView() {
            return adPrimaryView;
        }

        public View getAdCornerView() {
            return adCornerView;
        }

        /**
         * Fills the asset views from the ad (its texts, the icon loaded from its url, the main
         * image), then, unless the vendor misses a view it needs, puts the vendor's view around
         * the content and registers the clickable views and the container with the ad.
         */
        public void bind(NativeAd ad, String vendorName) {
            // setText skips null views, so a layout without a title or body view still binds.
            setText(adTitleView, ad.getTitle());
            setText(adBodyView, ad.getBody());
            setText(adSubTitleView, ad.getSubtitle());
            // Only a TextView action view gets the call-to-action text; other action views keep
            // their content but still become clickable.
            if (adActionView instanceof TextView) {
                setText((TextView) adActionView, ad.getCallToAction());
            }
            if (adIconView != null) {
                // The icon is loaded straight from its url; the primary view goes through the ad
                // so a vendor can put its own view there.
                adIconView.loadImage(ad.getIconUrl());
            }
            if (adPrimaryView != null) {
                ad.fillPrimaryView(getContext(), adPrimaryView);
            }
            // Returning here leaves the texts and images filled but sets no click listeners, no
            // vendor view and no container registration.
            if (ad.hasMissingViews(this)) {
                Logger.error("ContainerView", vendorName + " misses views it needs");
                return;
            }
            List<View> clickableViews = new ArrayList<>();
            // Asset views the container lacks are null and skipped, so the ad only gets views that
            // exist.
            for (View view : new View[]{adTitleView, adBodyView, adSubTitleView, adActionView, adIconView, adPrimaryView}) {
                if (view != null) {
                    clickableViews.add(view);
                }
            }
            ad.registerClickableViews(this, clickableViews);
            // The content view must leave the container before the view from buildAdView, which
            // may be that view or a wrapper holding it, is added, since a view that has a parent
            // can not be added again. Index 0 keeps it under the corner badge.
            removeView(contentView);
            addView(ad.buildAdView(this, getContext(), contentView), 0);
            // Registered last, once the ad's view is in the container.
            ad.registerContainer(this);
        }

        private static void setText(TextView view, String text) {
            if (view != null) {
                view.setText(text);
            }
        }
    }

    /**
     * Shows an ad's icon, loaded from its url.
     */
    public static class AcbNativeAdIconView extends ImageHolder {

        public AcbNativeAdIconView(Context context) {
            super(context);
        }

        public AcbNativeAdIconView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /**
     * Shows an ad's main image, loaded from its url, or a view of the vendor's own (such as a
     * media view) in its place.
     */
    public static class AcbNativeAdPrimaryView extends ImageHolder {

        public AcbNativeAdPrimaryView(Context context) {
            super(context);
        }

        public AcbNativeAdPrimaryView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setImageViewScaleType(ImageView.ScaleType scaleType) {
            // Overrides the CENTER_CROP that ImageHolder sets on its ImageView.
            getImageView().setScaleType(scaleType);
        }

        public void attachView(View view) {
            // Removes the holder's own ImageView too, so the vendor's view fills the whole frame
            // in its place.
            removeAllViews();
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * A frame around an ImageView that loads its bitmap from a url off the main thread, scaled to
     * the target size when one is set and decoded with the bitmap config when one is set.
     */
    static class ImageHolder extends FrameLayout {
        private final ImageView imageView;
        private int targetWidth;
        private int targetHeight;
        private Bitmap.Config bitmapConfig;

        ImageHolder(Context context) {
            this(context, null);
        }

        ImageHolder(Context context, AttributeSet attrs) {
            super(context, attrs);
            imageView = new ImageView(context);
            // CENTER_CROP fills the frame and crops the overflow while keeping the image's aspect
            // ratio.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        public ImageView getImageView() {
            return imageView;
        }

        /**
         * Both values must be above zero for scaling to happen; zero or less in either keeps the
         * decoded size.
         */
        public void setTargetSizePX(int width, int height) {
            targetWidth = width;
            targetHeight = height;
        }

        public void setBitmapConfig(Bitmap.Config bitmapConfig) {
            this.bitmapConfig = bitmapConfig;
        }

        /**
         * A later call wins: a bitmap whose url is no longer the view's is dropped.
         */
        void loadImage(final String url) {
            // The tag is set before the empty check, so even an empty url makes a download still
            // running for an older url be dropped.
            imageView.setTag(url);
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // Copied at call time so that setters called while the download runs do not change
            // this load.
            final Bitmap.Config config = bitmapConfig;
            final int width = targetWidth;
            final int height = targetHeight;
            // The download runs on AsyncTask's pool; the bitmap is set back through the main
            // handler because views may only be touched on the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = decode(url, config, width, height);
                    // A failed download posts nothing, so the view keeps whatever it already
                    // shows.
                    if (bitmap == null) {
                        return;
                    }
                    ThreadManager.getInstance().getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: loadImage(a) then loadImage(b); if a's download finishes
                            // last, the tag is b and a's bitmap is not shown.
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }

        private static Bitmap decode(String url, Bitmap.Config config, int width, int height) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                InputStream in = connection.getInputStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (config != null) {
                    options.inPreferredConfig = config;
                }
                // Without a config the decoder uses its default; decodeStream returns null for
                // data it can not decode, and then nothing is shown.
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                if (bitmap != null && width > 0 && height > 0) {
                    // Scaled to exactly width by height, so an image of another aspect ratio is
                    // stretched; the scaled copy is returned in place of the decoded one.
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                }
                return bitmap;
            } catch (Exception e) {
                // Any network or decoding failure is logged here and gives null.
                Logger.error("ContainerView", "image " + url + " failed: " + e);
                return null;
            } finally {
                if (connection != null) {
                    // Disconnecting in finally releases the connection on success and failure
                    // alike.
                    connection.disconnect();
                }
            }
        }
    }
}
