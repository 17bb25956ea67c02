// Stand-in for androidx.camera.core.Preview (CameraX). Holds the surface provider it is given;
// no picture is drawn, as there is no camera here. Not the real CameraX library.
package androidx.camera.core;

public final class Preview extends UseCase {
    private volatile SurfaceProvider surfaceProvider;

    Preview() {}

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    /** Supplies the surface the preview is drawn on (a PreviewView gives one). */
    public interface SurfaceProvider {}

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
