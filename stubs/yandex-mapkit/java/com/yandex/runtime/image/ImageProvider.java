// Stand-in for Yandex MapKit (no registry serves it); a renderer is not rebuilt:
// keeps the marker's bitmap.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public class ImageProvider {
    private final Bitmap bitmap;

    private ImageProvider(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static ImageProvider fromBitmap(Bitmap bitmap) {
        return new ImageProvider(bitmap);
    }

    /** The id names the image for the renderer's cache, which this stand-in does not keep. */
    public static ImageProvider fromBitmap(Bitmap bitmap, boolean cacheable, String id) {
        return new ImageProvider(bitmap);
    }
}
