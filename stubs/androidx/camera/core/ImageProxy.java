// Stand-in for androidx.camera.core.ImageProxy (CameraX is served by no registry here): one camera image.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    int getWidth();

    int getHeight();

    /** YUV_420_888: Y, U and V, in that order. */
    PlaneProxy[] getPlanes();

    @Override
    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
