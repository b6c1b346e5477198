/*
 * Stands in for xUtils3 image loading (org.xutils.x.image()), which the app shows avatars and
 * photos with. Only what the app calls is here.
 */
package org.xutils.image;

import android.widget.ImageView;

/** How a loaded picture is shown: made with ImageOptions.Builder. */
public class ImageOptions {
    /** The plain options: the picture as it is, in the view's own scale type. */
    public static final ImageOptions DEFAULT = new ImageOptions();

    private int radius;
    private boolean crop;
    private int loadingDrawableId;
    private ImageView.ScaleType placeholderScaleType = ImageView.ScaleType.CENTER_INSIDE;
    private ImageView.ScaleType imageScaleType;

    /** Corner radius in pixels (half the view's width gives a circle). */
    public int getRadius() {
        return radius;
    }

    /** Whether the picture is cut to the view's shape before the corners are rounded. */
    public boolean isCrop() {
        return crop;
    }

    /** Shown while the picture loads (0 = none). */
    public int getLoadingDrawableId() {
        return loadingDrawableId;
    }

    public ImageView.ScaleType getPlaceholderScaleType() {
        return placeholderScaleType;
    }

    /** The scale type of the loaded picture (null = the view's own). */
    public ImageView.ScaleType getImageScaleType() {
        return imageScaleType;
    }

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        public Builder setRadius(int radius) {
            options.radius = radius;
            return this;
        }

        public Builder setCrop(boolean crop) {
            options.crop = crop;
            return this;
        }

        public Builder setLoadingDrawableId(int loadingDrawableId) {
            options.loadingDrawableId = loadingDrawableId;
            return this;
        }

        public Builder setPlaceholderScaleType(ImageView.ScaleType scaleType) {
            options.placeholderScaleType = scaleType;
            return this;
        }

        public Builder setImageScaleType(ImageView.ScaleType scaleType) {
            options.imageScaleType = scaleType;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
