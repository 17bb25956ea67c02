// Stand-in for androidx.camera.core.CameraControl (CameraX). Not the real CameraX library.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    /** The stand-in only records the torch state; the future completes at once. */
    ListenableFuture<Void> enableTorch(boolean torch);
}
