// Stand-in for androidx.camera.core.Camera (CameraX), returned by
// ProcessCameraProvider.bindToLifecycle. Not the real CameraX library.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
