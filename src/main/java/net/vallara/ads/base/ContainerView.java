package net.vallara.ads.base;

import android.view.View;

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
}
