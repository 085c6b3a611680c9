// Part of the CameraX stand-in (CameraX is served by no registry here): a YUV_420_888 image held in
// memory, as the stand-in camera delivers it and as tests build it.
package androidx.camera.core;

import java.nio.ByteBuffer;

public final class StandInImage implements ImageProxy {
    private final int width;
    private final int height;
    private final PlaneProxy[] planes;
    private volatile boolean closed;

    public StandInImage(int width, int height, PlaneProxy... planes) {
        this.width = width;
        this.height = height;
        this.planes = planes;
    }

    /** Converts ARGB pixels (even width and height) to Y plus interleaved V/U chroma, as phones give. */
    public static StandInImage fromArgb(int[] argb, int width, int height) {
        byte[] y = new byte[width * height];
        byte[] vu = new byte[width * height / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                y[row * width + col] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                if ((row | col) % 2 == 0) {
                    int o = (row / 2) * width + col;
                    vu[o] = (byte) clamp(Math.round(0.5f * r - 0.419f * g - 0.081f * b + 128));
                    vu[o + 1] = (byte) clamp(Math.round(-0.169f * r - 0.331f * g + 0.5f * b + 128));
                }
            }
        }
        // Each chroma plane views the shared V/U bytes with pixel stride 2 and lacks the other's last byte.
        return new StandInImage(width, height, plane(ByteBuffer.wrap(y), width, 1),
                plane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice(), width, 2),
                plane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice(), width, 2));
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    public static PlaneProxy plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new PlaneProxy() {
            @Override public ByteBuffer getBuffer() { return buffer; }
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
        };
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public PlaneProxy[] getPlanes() { return planes; }
    @Override public void close() { closed = true; }

    public boolean isClosed() { return closed; }
}
