package com.draderen.martingarrixofflinealbums;

/**
 * Attribute sets of the app's custom views, sorted by attribute id as obtainStyledAttributes
 * needs them.
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class StyleableAttrs {
        private StyleableAttrs() {
        }

        /** 0 driven (flags: 1 width, 2 height), 1 heightRatio, 2 targetViewId, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
