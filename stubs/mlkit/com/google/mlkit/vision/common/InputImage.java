// Stand-in for com.google.mlkit.vision.common.InputImage (ML Kit): an image handed to a detector.
// getBitmapInternal (an SDK-internal accessor of the real class) lets the barcode stand-in read
// the pixels. Not the real ML Kit library.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** QR decoding does not depend on orientation, so the rotation is not needed here. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
