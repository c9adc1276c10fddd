/*
 * Removes all colour from an ImageView by giving it a colour filter built from a matrix with zero
 * saturation, leaving luminance intact; a null view is ignored.
 */
package com.meldarex.mobile.launcher.util;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

/** Shows a screen's background texture in greyscale. */
public final class BackgroundTexture {
    private BackgroundTexture() {
    }

    public static void applyMonochrome(ImageView view) {
        if (view == null) return;
        ColorMatrix greyscale = new ColorMatrix();
        greyscale.setSaturation(0f);
        view.setColorFilter(new ColorMatrixColorFilter(greyscale));
    }
}
