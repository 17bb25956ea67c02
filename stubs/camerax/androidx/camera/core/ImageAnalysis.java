// Stand-in for androidx.camera.core.ImageAnalysis (CameraX). There is no camera here: while the
// use case is bound (attached) and has an analyzer, the scene in front of the lens is the picture
// file named by the system property camera.scene, decoded with BitmapFactory and delivered as a
// frame about every 200 ms through the analyzer's executor. No property or no such file means no
// frames. Like STRATEGY_KEEP_ONLY_LATEST, a new frame is only produced once the previous
// ImageProxy has been closed. Not the real CameraX library.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private static final long FRAME_INTERVAL_MS = 200;

    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private Thread frames;

    ImageAnalysis() {}

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        synchronized (this) {
            this.executor = executor;
            this.analyzer = analyzer;
        }
    }

    @Override
    public synchronized void onStateAttached() {
        if (frames != null) return;
        Thread thread = new Thread(this::deliverFrames, "camera-frames");
        thread.setDaemon(true);
        frames = thread;
        thread.start();
    }

    @Override
    public synchronized void onStateDetached() {
        if (frames == null) return;
        frames.interrupt();
        frames = null;
    }

    private synchronized boolean isCurrent(Thread thread) {
        return frames == thread;
    }

    private void deliverFrames() {
        Thread self = Thread.currentThread();
        AtomicBoolean inFlight = new AtomicBoolean(false);
        while (isCurrent(self)) {
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (inFlight.get()) continue;
            Executor ex;
            Analyzer an;
            synchronized (this) {
                ex = executor;
                an = analyzer;
            }
            if (ex == null || an == null) continue;
            String scene = System.getProperty("camera.scene");
            if (scene == null || !new File(scene).isFile()) continue;
            Bitmap bitmap = BitmapFactory.decodeFile(scene);
            if (bitmap == null) continue;
            Frame frame = new Frame(bitmap, inFlight);
            inFlight.set(true);
            try {
                ex.execute(() -> {
                    if (isCurrent(self)) an.analyze(frame);
                    else frame.close();
                });
            } catch (RejectedExecutionException e) {
                frame.close();
            }
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    private static final class Frame implements ImageProxy, ImageInfo {
        private final Bitmap bitmap;
        private final AtomicBoolean inFlight;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        Frame(Bitmap bitmap, AtomicBoolean inFlight) {
            this.bitmap = bitmap;
            this.inFlight = inFlight;
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) inFlight.set(false);
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return 0;
        }

        @Override
        public Bitmap toBitmap() {
            if (closed.get()) throw new IllegalStateException("Image is already closed");
            return bitmap;
        }
    }
}
