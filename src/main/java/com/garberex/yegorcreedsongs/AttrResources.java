package com.garberex.yegorcreedsongs;

/** The app's styleable attribute arrays, under the names that its views read them by. */
public final class AttrResources {

    private AttrResources() {
    }

    public static final class Styleable {

        /** fit, heightRatio, targetView, widthRatio: the indices AspectRatioImageView reads. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
