package net.vallara.ads.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.R;

/**
 * The views that ads are laid out in.
 */
public class ContainerView {

    /**
     * An app layout for native ads: the layout and the ids of its asset views (View.NO_ID when
     * the layout has no such view).
     */
    public static class ContentLayout {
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
     * The view a native ad is shown in: the app's content view and the asset views in it that the
     * ad binds (title, body, action, icon, primary, ad-choice), plus its own "AD" corner badge.
     */
    public static class NativeAdContainer extends FrameLayout {
        private View contentView;
        private View adTitleView;
        private View adBodyView;
        private View adSubTitleView;
        private View adActionView;
        private ViewGroup adChoiceView;
        private AcbNativeAdIconView adIconView;
        private AcbNativeAdPrimaryView adPrimaryView;
        private final TextView adCornerView;

        public NativeAdContainer(Context context) {
            super(context);
            adCornerView = new TextView(context);
            adCornerView.setText(R.string.acb_ad_corner);
        }

        public void addContentView(View contentView) {
            removeAllViews();
            this.contentView = contentView;
            addView(contentView);
            addView(adCornerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }

        public View getContentView() {
            return contentView;
        }

        public void setAdTitleView(TextView adTitleView) {
            this.adTitleView = adTitleView;
        }

        public View getAdTitleView() {
            return adTitleView;
        }

        public void setAdBodyView(TextView adBodyView) {
            this.adBodyView = adBodyView;
        }

        public View getAdBodyView() {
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
    }

    /**
     * The view of a native ad's icon: an ImageView in a frame.
     */
    public static class AcbNativeAdIconView extends FrameLayout {
        private final ImageView imageView;

        public AcbNativeAdIconView(Context context) {
            super(context);
            imageView = new ImageView(context);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        public ImageView getImageView() {
            return imageView;
        }
    }

    /**
     * The view of a native ad's main image or media: the ad may attach its own media view.
     */
    public static class AcbNativeAdPrimaryView extends FrameLayout {

        public AcbNativeAdPrimaryView(Context context) {
            super(context);
        }

        public void attachView(View view) {
            removeAllViews();
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
