// Stand-in for androidx.camera.core.CameraSelector (CameraX). Only the back-camera selector
// exists, since the stand-in has one camera. Not the real CameraX library.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
