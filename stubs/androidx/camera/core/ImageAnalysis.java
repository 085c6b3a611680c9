// Stand-in for androidx.camera.core.ImageAnalysis (CameraX is served by no registry here): hands camera
// images to an analyzer on its executor, keeping only the latest (an image arriving while the previous
// one is still open is dropped).
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    /** Camera2 capture request options set through Camera2Interop.Extender. */
    public final Map<CaptureRequest.Key<?>, Object> captureOptions;
    private Executor executor;
    private Analyzer analyzer;
    private StandInImage open;

    private ImageAnalysis(Map<CaptureRequest.Key<?>, Object> captureOptions) {
        this.captureOptions = captureOptions;
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Called by the stand-in camera for each new image. */
    public synchronized void offer(StandInImage image) {
        if (analyzer == null || (open != null && !open.isClosed())) return;
        open = image;
        Analyzer a = analyzer;
        executor.execute(() -> a.analyze(image));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public final Map<CaptureRequest.Key<?>, Object> captureOptions = new HashMap<>();

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(new HashMap<>(captureOptions));
        }
    }
}
