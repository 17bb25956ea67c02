// Stand-in for androidx.camera.core.ImageProxy (CameraX): one camera frame handed to an
// ImageAnalysis.Analyzer, which must close it to receive the next one. Not the real CameraX library.
package androidx.camera.core;

import android.graphics.Bitmap;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    ImageInfo getImageInfo();

    Bitmap toBitmap();
}
