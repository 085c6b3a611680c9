// Stand-in for androidx.camera.core.Camera (CameraX is served by no registry here): a bound camera. It keeps
// the lens and the use case that it was bound with.
package androidx.camera.core;

public final class Camera {
    public final CameraSelector selector;
    public final ImageAnalysis analysis;
    private final CameraControl cameraControl = new CameraControl();

    public Camera(CameraSelector selector, ImageAnalysis analysis) {
        this.selector = selector;
        this.analysis = analysis;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }
}
