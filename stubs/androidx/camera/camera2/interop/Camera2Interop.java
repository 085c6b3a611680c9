// Stand-in for androidx.camera.camera2.interop.Camera2Interop (CameraX is served by no registry here): sets
// Camera2 capture request options on a use case builder.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.ImageAnalysis;

public final class Camera2Interop {
    private Camera2Interop() {}

    public static final class Extender {
        private final ImageAnalysis.Builder builder;

        public Extender(ImageAnalysis.Builder builder) {
            this.builder = builder;
        }

        public <T> Extender setCaptureRequestOption(CaptureRequest.Key<T> key, T value) {
            builder.captureOptions.put(key, value);
            return this;
        }
    }
}
