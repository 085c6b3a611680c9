// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX is served by no registry here).
// The camera is a device, so this stand-in delivers frames made from the picture file that the system
// property camera.picture names (without one, a plain generated dark scene) to the bound ImageAnalysis,
// on its own thread, about 15 a second while the lifecycle owner is started, until unbound.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.StandInImage;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private volatile Thread frames;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, ImageAnalysis analysis) {
        Thread thread = new Thread(() -> deliver(owner, analysis), "camera-stand-in");
        thread.setDaemon(true);
        frames = thread;
        thread.start();
        return new Camera(selector, analysis);
    }

    public void unbindAll() {
        Thread thread = frames;
        frames = null;
        if (thread != null) thread.interrupt();
    }

    private void deliver(LifecycleOwner owner, ImageAnalysis analysis) {
        String path = System.getProperty("camera.picture");
        Bitmap picture = path == null ? null : BitmapFactory.decodeFile(path);
        int w, h;
        int[] argb;
        if (picture != null) {
            w = picture.getWidth() & ~1;
            h = picture.getHeight() & ~1;
            argb = new int[w * h];
            picture.getPixels(argb, 0, w, 0, 0, w, h);
        } else {
            w = 320;
            h = 240;
            argb = darkScene(w, h);
        }
        while (frames == Thread.currentThread()) {
            if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                analysis.offer(StandInImage.fromArgb(argb, w, h));
            }
            try {
                Thread.sleep(66);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** A dim street at night: a faint sky gradient, a darker ground and one lit window. */
    private static int[] darkScene(int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = y < h * 2 / 3 ? 8 + 16 * y / h : 4 + (x * 7 + y * 3) % 6;
                boolean window = x > w / 2 && x < w / 2 + 24 && y > h / 3 && y < h / 3 + 18;
                argb[y * w + x] = window ? 0xFF5A4A20 : 0xFF000000 | v << 16 | v << 8 | (v + 4);
            }
        }
        return argb;
    }
}
