/*
 * Robolectric tests that drive MainActivity end to end: the permission flow, frames reaching
 * NightVisionView, mode buttons, choice of fps range for each lens, the thermal HUD, the settings
 * slider, saving captures, torch and dimming. Camera binding and frame delivery are asynchronous,
 * so each test pumps the main looper through idleUntil until the state it expects appears. Private
 * state of NightVisionView is read by reflection through field.
 */
package jp.solvitix.nightvision

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Range
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.camera.core.CameraSelector
import com.google.android.material.button.MaterialButton
import jp.solvitix.nightvision.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(): MainActivity {
        // The permission is granted before the activity is created, so onCreate binds directly;
        // start then waits until the camera exists.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleUntil { it.camera != null } }
    }

    /**
     * Needed because results arrive through the main executor and runOnUiThread. The loop pumps
     * the main looper every 10 ms and fails the assert after 5 s.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The cast is unchecked: a wrong T only fails where the value is used. The result is null
     * while the view has not yet set the field.
     */
    private fun <T> NightVisionView.field(name: String): T? =
        NightVisionView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T?

    private fun addCamera(id: String, facing: Int, vararg fps: Range<Int>) {
        // Registers a camera with the given facing and fps ranges in the shadow CameraManager,
        // which lowLightFpsRange queries.
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(c).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(*fps))
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, c)
    }

    /**
     * Rebinds the existing activity's views by root id instead of inflating new ones.
     */
    private fun MainActivity.ui() = ActivityMainBinding.bind(findViewById<View>(R.id.root)!!)

    private fun MainActivity.status() = ui().status.text.toString()

    @Test
    fun refusedCameraShowsMessageAndGrantedShowsProcessedLivePicture() {
        // No permission is granted here, so onCreate issues exactly one CAMERA request.
        val refused = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val request = shadowOf(refused).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // -1 is PERMISSION_DENIED, which makes the activity show the refusal message and leaves
        // camera null.
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertTrue(refused.status().contains("許可されていません"))
        assertNull(refused.camera)

        val view = start().ui().nightView
        // The field stays null until a processed frame has been posted through runOnUiThread.
        idleUntil { view.field<Bitmap>("frame") != null }
        val frame = view.field<Bitmap>("frame")!!
        assertEquals(320, frame.width)
        // The stand-in's dark scene has a dim lit window; green night vision shows it bright green.
        val lit = frame.getPixel(172, 89)
        assertTrue(Color.green(lit) > 150 && Color.green(lit) > Color.red(lit))
    }

    @Test
    fun modeTapSetsProcessorModeAndThermalBringsStatsToTheView() {
        val activity = start()
        val modeBar = activity.ui().modeBar
        // The buttons follow enum order, so an ordinal can index the mode bar directly.
        assertEquals(NightMode.values().map { it.label }, (0 until modeBar.childCount).map { (modeBar.getChildAt(it) as MaterialButton).text })
        modeBar.getChildAt(NightMode.THERMAL.ordinal).performClick()
        assertEquals(NightMode.THERMAL, activity.processor.mode)
        // Checks the highlight through a fixed child index.
        assertEquals(activity.getColor(R.color.accent), (modeBar.getChildAt(2) as MaterialButton).currentTextColor)
        assertEquals("モード: サーモ", activity.status())
        val view = activity.ui().nightView
        // thermalStats is only set once a frame has been processed in thermal mode.
        idleUntil { view.field<ThermalStats>("thermalStats") != null }
        // The note comes from DeviceThermal.summary(), whose text starts with "実測 電池".
        assertTrue(view.field<String>("thermalNote")!!.startsWith("実測 電池"))
    }

    @Test
    fun bindsLowLightFpsRangeOfEachLensAndSwitchMirrorsFrontLens() {
        // The back lens should yield (7,30), the lowest lower bound with the highest upper bound;
        // the front lens should yield (15,30).
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, Range(30, 30), Range(15, 30), Range(7, 24), Range(7, 30))
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, Range(15, 30), Range(15, 20))
        val activity = start()
        val fps = CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE
        assertEquals(Range(7, 30), activity.camera!!.analysis.captureOptions[fps])
        val back = activity.camera
        activity.ui().btnSwitch.performClick()
        // Rebinding is asynchronous; the test waits for a different Camera instance.
        idleUntil { activity.camera !== back }
        assertEquals(CameraSelector.DEFAULT_FRONT_CAMERA, activity.camera!!.selector)
        assertEquals(Range(15, 30), activity.camera!!.analysis.captureOptions[fps])
        assertTrue(activity.ui().nightView.mirror)
    }

    @Test
    fun hudShowsBatteryTemperatureAndHotWarning() {
        val activity = start()
        // The extra is in tenths of a degree, so 385 shows as 38.5℃. The SEVERE status counts as
        // hot.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 385))
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // Three seconds is one HUD_INTERVAL_MS, so hudTick runs once and picks up both values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val hud = activity.ui().hud
        assertTrue(hud.text.startsWith("⚠ 高温注意 実測 電池38.5℃"))
        assertEquals(Color.RED, hud.currentTextColor)
    }

    @Test
    fun settingsButtonShowsPanelAndSliderDragSetsGain() {
        val activity = start()
        val ui = activity.ui()
        ui.btnSettings.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, ui.settingsScroll.visibility)
        val panel = ui.settingsPanel
        val label = panel.getChildAt(0) as TextView
        // The default gain of 1.5 gives progress 15 and this label.
        assertEquals("ゲイン 1.5", label.text)
        val bar = panel.getChildAt(1) as SeekBar
        val t = SystemClock.uptimeMillis()
        // Drags from 10% to 90% of the bar width. On the 5..80 range that lands well above
        // progress 50, hence a gain above 5.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0.1f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 0.9f)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.width * x, bar.height / 2f, 0))
        }
        assertTrue(activity.processor.gain > 5f)
        // The label and the processor must agree after a user drag, which shows onChange and the
        // label update both fired.
        assertEquals("ゲイン %.1f".format(activity.processor.gain), label.text)
        ui.btnSettings.performClick()
        assertEquals(View.GONE, ui.settingsScroll.visibility)
    }

    @Test
    fun captureSavesJpegWithThermalOverlayAndRefusesSecondTap() {
        val activity = start()
        // Thermal mode makes save burn the overlay into the file.
        activity.ui().modeBar.getChildAt(NightMode.THERMAL.ordinal).performClick()
        val capture = activity.ui().btnCapture
        capture.performClick()
        // The second tap comes while the first capture is still collecting frames, so it is
        // refused.
        capture.performClick()
        assertEquals("撮影処理中です。完了までお待ちください", activity.status())
        idleUntil { activity.status().startsWith("保存しました") }
        // The newest row in MediaStore is the saved JPEG; its content URI is rebuilt from the _id
        // column.
        val saved = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToLast())
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(it.getLong(it.getColumnIndexOrThrow("_id")).toString()).build()
        }
        val jpeg = app.contentResolver.openInputStream(saved).use { BitmapFactory.decodeStream(it) }
        // The saved image keeps the frame size.
        assertEquals(320 to 240, jpeg.width to jpeg.height)

        var plain: Bitmap? = null
        // Calling requestCapture on the processor directly goes around save, so this still has no
        // overlay to compare against.
        assertTrue(activity.processor.requestCapture(1) { bmp, _ -> plain = bmp })
        idleUntil { plain != null }
        // The centre reference box's left edge is drawn 14 px left of the image's centre.
        val a = jpeg.getPixel(146, 112)
        val b = plain!!.getPixel(146, 112)
        // A colour difference summed over R, G and B above 150 at the same pixel shows that the
        // overlay was drawn there.
        assertTrue(abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) + abs(Color.blue(a) - Color.blue(b)) > 150)
    }

    @Test
    fun torchAndDimFollowTwoTaps() {
        val activity = start()
        val torch = activity.ui().btnTorch
        torch.performClick()
        // Each tap flips the requested torch state, and the label follows it.
        assertTrue(activity.camera!!.cameraControl.torchEnabled)
        assertEquals("ライト ON", torch.text)
        torch.performClick()
        assertFalse(activity.camera!!.cameraControl.torchEnabled)
        val dim = activity.ui().btnDim
        dim.performClick()
        // 0.05 is DIM_BRIGHTNESS; -1 is BRIGHTNESS_OVERRIDE_NONE after the second tap.
        assertEquals(0.05f, activity.window.attributes.screenBrightness)
        dim.performClick()
        assertEquals(-1f, activity.window.attributes.screenBrightness)
    }
}
