// Stand-in for androidx.camera.core.ImageInfo (CameraX): metadata of a camera frame.
// Not the real CameraX library.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
