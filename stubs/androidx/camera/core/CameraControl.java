// Stand-in for androidx.camera.core.CameraControl (CameraX is served by no registry here): the camera
// device has no torch here, so the stand-in keeps the torch state that was asked for.
package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class CameraControl {
    public volatile boolean torchEnabled;

    public ListenableFuture<Void> enableTorch(boolean torch) {
        torchEnabled = torch;
        return Futures.immediateVoidFuture();
    }
}
