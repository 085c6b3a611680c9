/*
 * Runs the live night-vision screen. bindCamera attaches an ImageAnalysis use case, and its frames
 * reach analyze one at a time on analysisExecutor, where NightProcessor turns each frame into a
 * bitmap and, in thermal mode, stats; both are then posted to NightVisionView on the UI thread.
 * Mode buttons, sliders and switches write straight into the same processor from the UI thread, so
 * a change shows on the next processed frame. Capture asks the processor to stack frames, and save
 * writes the still to MediaStore, burning in the thermal overlay when stats exist. Between
 * onResume and onPause a self-rescheduling runnable polls DeviceThermal and redraws the HUD.
 */
package jp.solvitix.nightvision

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Range
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import jp.solvitix.nightvision.databinding.ActivityMainBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/**
 * 起動画面。カメラ映像を NightProcessor で処理して NightVisionView に表示し、
 * モード・設定・撮影・カメラ切替・ライト・減光・端末温度HUDを操作する。
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned first in onCreate; every view access in this class goes through this binding, so no
     * method may run before onCreate.
     */
    private lateinit var b: ActivityMainBinding
    private lateinit var thermal: DeviceThermal
    /**
     * Shared by two threads: analyze calls process on analysisExecutor while the UI thread writes
     * settings, mode and capture requests into it. It is internal so tests can read mode, gain and
     * lastStats.
     */
    internal val processor = NightProcessor()
    /**
     * Null until the first bind completes on the main executor; a new instance replaces it on
     * every lens switch. onDestroy and toggleTorch skip their camera work while it is null.
     */
    internal var camera: Camera? = null
        private set
    /**
     * A single thread, so frames are processed strictly in order and process never runs
     * concurrently with itself.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private var front = false
    /**
     * Tracks the torch state last requested here; bindCamera resets it to false together with the
     * button label.
     */
    private var torch = false
    private var dimmed = false
    /**
     * Read both for the live overlay and for the overlay burned into saved thermal images.
     */
    private var showMarkers = true

    /**
     * Polls the sensors, redraws the HUD, then re-posts itself, so it repeats every
     * HUD_INTERVAL_MS until onPause removes it.
     */
    private val hudTick = object : Runnable {
        override fun run() {
            thermal.poll()
            showHud()
            handler.postDelayed(this, HUD_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        thermal = DeviceThermal(this)
        // 熱スケールと注意書きはモードバー・ボタンバーの下に隠れないようにする
        b.root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            b.nightView.overlayTop = b.modeBar.height.toFloat()
            // Runs on every layout change, so the insets follow the current heights of the mode
            // bar and the bottom bar.
            b.nightView.overlayBottom = b.bottomBar.height.toFloat()
        }
        // Adds one button per NightMode in enum order; each button is tagged with its mode so that
        // mark can find the selected one.
        for (m in NightMode.values()) b.modeBar.addView(choiceButton(m, m.label) { setMode(m) })
        // Highlights whichever mode the processor starts in.
        mark(b.modeBar, processor.mode)
        buildSettings()

        b.btnSettings.setOnClickListener {
            b.settingsScroll.visibility = if (b.settingsScroll.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        b.btnCapture.setOnClickListener { capture() }
        // Switching lens clears the processor's frame history, so the first frame from the new
        // lens seeds a fresh blend instead of mixing with the old view. The front lens is drawn
        // mirrored.
        b.btnSwitch.setOnClickListener {
            front = !front
            b.nightView.mirror = front
            processor.reset()
            bindCamera()
        }
        b.btnTorch.setOnClickListener { toggleTorch() }
        b.btnDim.setOnClickListener { toggleDim() }

        // With the permission already held, the camera is bound at once; otherwise binding waits
        // for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            bindCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        // firstOrNull treats an empty result array, as after a cancelled request, the same as a
        // refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) bindCamera()
        else b.status.text = "カメラの使用が許可されていません。設定から許可してください"
    }

    override fun onResume() {
        super.onResume()
        // Shows the HUD at once so it is not stale on resume; the first periodic tick follows
        // after one interval.
        thermal.start()
        showHud()
        handler.postDelayed(hudTick, HUD_INTERVAL_MS)
    }

    override fun onPause() {
        // The pending tick is removed before thermal.stop(), so no poll is queued to run after the
        // stop.
        handler.removeCallbacks(hudTick)
        thermal.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // Only unbinds when a bind has completed; in that case the provider future is already
        // resolved, so get() returns without waiting.
        if (camera != null) ProcessCameraProvider.getInstance(this).get().unbindAll()
        // shutdown lets an already queued analysis task finish but accepts no new ones.
        analysisExecutor.shutdown()
        super.onDestroy()
    }

    /** 選択中のレンズにバインド。低照度向けに AE の fps 範囲を指定する */
    private fun bindCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider is ready, so the assignments to
        // camera, torch and the button below happen on the UI thread.
        future.addListener({
            val provider = future.get()
            // While analyze is still busy, CameraX keeps only the newest frame, so the preview
            // falls behind by at most one frame.
            val builder = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            val facing = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
            // When no lens with this facing exists or it reports no ranges, no fps option is set
            // and CameraX's default applies.
            lowLightFpsRange(facing)?.let {
                Camera2Interop.Extender(builder).setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it)
            }
            val analysis = builder.build()
            analysis.setAnalyzer(analysisExecutor) { analyze(it) }
            // Unbinding first makes a lens switch replace the previous use case rather than add a
            // second one.
            provider.unbindAll()
            val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            camera = provider.bindToLifecycle(this, selector, analysis)
            // Resets the torch state because the newly bound camera starts from here with the
            // torch off.
            torch = false
            b.btnTorch.text = "ライト OFF"
        }, ContextCompat.getMainExecutor(this))
    }

    /** 下限の低い順、下限が同じなら上限の高い順に並べた先頭（長い露光を許しつつ最大fps）*/
    private fun lowLightFpsRange(facing: Int): Range<Int>? {
        val cm = getSystemService(CAMERA_SERVICE) as CameraManager
        // Takes the first camera in cameraIdList order with the wanted facing. Example: back
        // ranges (30,30), (15,30), (7,24), (7,30) sort to (7,30), (7,24), (15,30), (30,30), and
        // (7,30) is chosen; front ranges (15,30), (15,20) give (15,30).
        return cm.cameraIdList.map { cm.getCameraCharacteristics(it) }
            .firstOrNull { it.get(CameraCharacteristics.LENS_FACING) == facing }
            ?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.sortedWith(RangeUpperDescendingComparator(RangeLowerComparator()))
            ?.firstOrNull()
    }

    /** 解析スレッド */
    private fun analyze(image: ImageProxy) {
        // finally closes the image even if process throws, which returns the buffer to CameraX.
        // The bitmap is built before the close, so it cannot depend on the image's planes
        // afterwards.
        val bmp = try { processor.process(image) } finally { image.close() }
        // Read on the same thread right after process, so it belongs to this frame. It is null
        // outside thermal mode.
        val stats = processor.lastStats
        runOnUiThread {
            // Restyles on every thermal frame, so palette, isotherm and marker changes show
            // without any extra wiring.
            if (stats != null) applyThermalStyle()
            // bmp and stats are locals captured by the lambda, so a later frame on the analysis
            // thread cannot swap them before this runs.
            b.nightView.setFrame(bmp, stats)
        }
    }

    private fun applyThermalStyle() {
        b.nightView.setThermalStyle(
            processor.scalePalette, processor.isothermEnabled, processor.isothermLevel,
            NightProcessor.isothermColor(processor.thermalPalette), showMarkers, thermal.summary()
        )
    }

    private fun setMode(m: NightMode) {
        // No locking: the analysis thread picks up the new mode on its next process call.
        processor.mode = m
        mark(b.modeBar, m)
        b.status.text = "モード: ${m.label}"
    }

    private fun choiceButton(value: Any, label: String, onClick: () -> Unit) = MaterialButton(this).apply {
        text = label
        tag = value
        setOnClickListener { onClick() }
    }

    /** 選択中のボタンだけアクセント色の文字にする */
    private fun mark(bar: LinearLayout, current: Any) {
        // Every child of the bar must be a MaterialButton or the cast throws. Tags are compared
        // with equals, so exactly the buttons whose value equals current get the accent colour.
        for (i in 0 until bar.childCount) {
            val v = bar.getChildAt(i) as MaterialButton
            v.setTextColor(getColor(if (v.tag == current) R.color.accent else R.color.ui_text))
        }
    }

    private fun buildSettings() {
        val p = processor
        // The slider range 5..80 maps to a gain of 0.5..8.0 in steps of 0.1; the default gain 1.5
        // becomes progress 15 and the label "ゲイン 1.5". The order of these calls is the order of
        // children in the panel.
        slider(5, 80, (p.gain * 10).roundToInt(), { "ゲイン %.1f".format(Locale.JAPAN, it / 10f) }) { p.gain = it / 10f }
        // Gamma uses hundredths: progress 20..150 means 0.20..1.50.
        slider(20, 150, (p.gamma * 100).roundToInt(), { "ガンマ %.2f".format(Locale.JAPAN, it / 100f) }) { p.gamma = it / 100f }
        slider(0, 10, p.stackLevel, { "積算 $it" }) { p.stackLevel = it }
        // The slider is in percent: 300 maps to a saturation of 3.0.
        slider(0, 300, (p.saturation * 100).roundToInt(), { "彩度 $it%" }) { p.saturation = it / 100f }
        toggle("自動レベル", p.autoLevel) { p.autoLevel = it }
        toggle("ノイズ低減", p.spatialDenoise) { p.spatialDenoise = it }
        toggle("スコープ表示", b.nightView.scopeOverlay) { b.nightView.scopeOverlay = it }
        toggle("高温・低温マーカー", showMarkers) { showMarkers = it }
        toggle("等温線", p.isothermEnabled) { p.isothermEnabled = it }
        // The label shows the level as a percent of 255; for example 180 becomes 180*100/255 =
        // 70.6, shown as 71.
        slider(0, 255, p.isothermLevel, { "等温線レベル ${(it * 100f / 255f).roundToInt()}" }) { p.isothermLevel = it }
        val palettes = LinearLayout(this)
        // Palette buttons go into a row of their own, and mark is applied to that row only, so the
        // mode bar's highlight is untouched.
        for (tp in ThermalPalette.values()) palettes.addView(choiceButton(tp, tp.label) {
            p.thermalPalette = tp
            mark(palettes, tp)
        })
        mark(palettes, p.thermalPalette)
        b.settingsPanel.addView(palettes)
    }

    private fun slider(min: Int, max: Int, value: Int, format: (Int) -> String, onChange: (Int) -> Unit) {
        val label = TextView(this).apply { setTextColor(getColor(R.color.ui_text)) }
        val bar = SeekBar(this)
        // max is set before progress so an initial value above the default max of 100, such as an
        // isotherm level of 255, is not clamped.
        bar.min = min
        bar.max = max
        // SliderListener updates the label on every change but calls onChange only for user
        // changes, so setting the initial progress below never writes back into the processor.
        bar.setOnSeekBarChangeListener(SliderListener(label, format, onChange))
        bar.progress = value
        // The label is also set directly, because an initial value equal to the bar's current
        // progress fires no change callback.
        label.text = format(value)
        b.settingsPanel.addView(label)
        b.settingsPanel.addView(bar)
    }

    private fun toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
        b.settingsPanel.addView(Switch(this).apply {
            text = label
            // Set before the listener is attached, so the initial state does not trigger onChange.
            isChecked = on
            setTextColor(getColor(R.color.ui_text))
            setOnCheckedChangeListener { _, checked -> onChange(checked) }
        })
    }

    /** 積算レベルが高いほど多くのフレームを重ねる。結果は解析スレッドで返る */
    private fun capture() {
        // Stack level 0 gives 4 frames and the maximum of 10 gives 24.
        val frames = 4 + processor.stackLevel * 2
        // requestCapture returns false while an earlier capture is still collecting frames; in
        // that case nothing is queued.
        val accepted = processor.requestCapture(frames) { still, stats -> save(still, stats) }
        b.status.text = if (accepted) "撮影中…（${frames}枚を積算）" else "撮影処理中です。完了までお待ちください"
    }

    private fun save(still: Bitmap, stats: ThermalStats?) {
        // サーモでは撮影時の統計から描いたオーバーレイを画像に焼き込む
        val out = if (stats == null) still else still.copy(Bitmap.Config.ARGB_8888, true).also {
            ThermalOverlay().draw(
                Canvas(it), stats, Matrix(), it.width.toFloat(), it.height.toFloat(), resources.displayMetrics.density,
                processor.scalePalette, processor.isothermEnabled, processor.isothermLevel,
                NightProcessor.isothermColor(processor.thermalPalette), showMarkers, 0f, 0f, thermal.summary()
            )
        }
        // The display name comes from local time to the second.
        val name = "NV_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN).format(Date()) + ".jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is only available from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/NightVision")
        }
        // Any failure here, including the error() calls below, is turned into status text rather
        // than thrown back to the capture callback.
        val message = try {
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: error("保存先を作成できません")
            contentResolver.openOutputStream(uri)?.use { out.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                ?: error("保存先を開けません")
            "保存しました: Pictures/NightVision/$name"
        } catch (e: Exception) {
            "保存できませんでした: ${e.message}"
        }
        // The callback that calls save may run off the UI thread, so the status update is posted
        // to it.
        runOnUiThread { b.status.text = message }
    }

    private fun toggleTorch() {
        // Does nothing before the first bind completes.
        val cam = camera ?: return
        torch = !torch
        cam.cameraControl.enableTorch(torch)
        b.btnTorch.text = if (torch) "ライト ON" else "ライト OFF"
    }

    private fun toggleDim() {
        dimmed = !dimmed
        // Overrides brightness for this window only; BRIGHTNESS_OVERRIDE_NONE hands control back
        // to the system setting.
        window.attributes = window.attributes.apply {
            screenBrightness = if (dimmed) DIM_BRIGHTNESS else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
        b.btnDim.text = if (dimmed) "減光中" else "減光"
    }

    private fun showHud() {
        val hot = thermal.isHot
        b.hud.text = if (hot) "⚠ 高温注意 ${thermal.summary()}" else thermal.summary()
        b.hud.setTextColor(if (hot) Color.RED else getColor(R.color.hud))
    }

    companion object {
        /**
         * Matches the request code in onRequestPermissionsResult, which ignores other codes.
         */
        private const val REQUEST_CAMERA = 10
        private const val HUD_INTERVAL_MS = 3000L
        private const val DIM_BRIGHTNESS = 0.05f
    }
}
