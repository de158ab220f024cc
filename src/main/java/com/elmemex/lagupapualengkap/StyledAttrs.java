package com.elmemex.lagupapualengkap;

/**
 * Attribute arrays of the app's custom views, declared in res/values/attrs.xml.
 */
final class StyledAttrs {
    private StyledAttrs() {
    }

    static final class Styleable {
        private Styleable() {
        }

        /** Indices: 0 adjust flags, 1 height ratio, 2 reference view id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
