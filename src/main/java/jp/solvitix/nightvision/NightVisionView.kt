/*
 * Draws a camera frame bitmap over black, center-cropped to fill the view and optionally mirrored.
 * When setFrame supplies ThermalStats, drawing passes to ThermalOverlay with the same matrix and
 * the style last given to setThermalStyle, and the scope overlay is skipped. Otherwise, if
 * scopeOverlay is on, it draws scanlines, a vignette and a ring reticle. The vignette shader is
 * rebuilt in onSizeChanged to match the view size. The property setters and setFrame call
 * invalidate, but setThermalStyle does not, so its values appear only at the next redraw.
 */
package jp.solvitix.nightvision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.hypot
import kotlin.math.max

class NightVisionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * All stroke widths, spacings and reticle line weights are multiplied by this so they keep
     * their physical size across screen densities.
     */
    private val density = resources.displayMetrics.density
    /**
     * Stays null until setFrame is called; onDraw paints only black until then.
     */
    private var frame: Bitmap? = null
    private var thermalStats: ThermalStats? = null

    var mirror: Boolean = false
        set(v) { field = v; invalidate() }

    /** Scanlines, vignette and ring reticle overlay; not drawn while thermal stats are shown. */
    var scopeOverlay: Boolean = true
        set(v) { field = v; invalidate() }

    /**
     * The setter also copies the value into reticlePaint, because that paint took its color once
     * at construction.
     */
    var reticleColor: Int = 0xAA7CFF8A.toInt()
        set(v) { field = v; reticlePaint.color = v; invalidate() }

    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val matrix = Matrix()
    private val scanPaint = Paint().apply { color = 0x1E000000 }
    private val vignettePaint = Paint()
    private val reticlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        color = reticleColor
    }

    // Thermal overlay state
    private val thermalOverlay = ThermalOverlay()
    /**
     * ThermalOverlay indexes this by level 0..255 when painting the heat scale, so a replacement
     * palette needs at least 256 entries.
     */
    private var thermalPalette = IntArray(256)
    private var isoEnabled = false
    /**
     * Compared against 0..255 levels; scale bands at or above it take isoColor.
     */
    private var isoLevel = 200
    private var isoColor = 0
    private var showMarkers = true
    private var thermalNote: String? = null
    /**
     * Pixel insets from the top and bottom edges; ThermalOverlay places its disclaimer and heat
     * scale inside them.
     */
    var overlayTop = 0f
    var overlayBottom = 0f

    /**
     * Passing null stats switches the next draw back to scope-overlay mode.
     */
    fun setFrame(bmp: Bitmap, stats: ThermalStats? = null) {
        frame = bmp
        thermalStats = stats
        invalidate()
    }

    fun setThermalStyle(
        palette: IntArray,
        isoEnabled: Boolean,
        isoLevel: Int,
        isoColor: Int,
        showMarkers: Boolean,
        note: String?
    ) {
        // Stored only; there is no invalidate here, so the change shows on the next redraw.
        this.thermalPalette = palette
        this.isoEnabled = isoEnabled
        this.isoLevel = isoLevel
        this.isoColor = isoColor
        this.showMarkers = showMarkers
        this.thermalNote = note
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            // Half the diagonal, so the gradient reaches the corners; e.g. 1080x1920 gives about
            // 2202.8/2 = 1101.4.
            val maxR = hypot(w.toDouble(), h.toDouble()).toFloat() / 2f
            // Stays fully transparent out to 55% of the radius, then darkens toward the edge and
            // holds that shade beyond it.
            vignettePaint.shader = RadialGradient(
                w / 2f, h / 2f, maxR,
                intArrayOf(0x00000000, 0x00000000, 0xC8000000.toInt()),
                floatArrayOf(0f, 0.55f, 1f),
                Shader.TileMode.CLAMP
            )
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        val bmp = frame ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()

        // Center-crop the frame to fill the view.
        val scale = max(vw / bmp.width, vh / bmp.height)
        // Taking the larger ratio makes the bitmap cover both dimensions: a 640x480 frame in a
        // 1080x1920 view gets max(1.6875, 4.0) = 4.0 and becomes 2560x1920. It is then shifted by
        // (1080-2560)/2 = -740 so the sides are cropped evenly.
        matrix.reset()
        matrix.postScale(scale, scale)
        matrix.postTranslate((vw - bmp.width * scale) / 2f, (vh - bmp.height * scale) / 2f)
        // The flip comes after the crop and is about the view center, so it flips the on-screen
        // image; the overlay gets this matrix, so its markers flip too.
        if (mirror) matrix.postScale(-1f, 1f, vw / 2f, vh / 2f)
        canvas.drawBitmap(bmp, matrix, bmpPaint)

        val stats = thermalStats
        // Thermal mode returns early, so scanlines, vignette and reticle never draw over thermal
        // frames.
        if (stats != null) {
            thermalOverlay.draw(
                canvas, stats, matrix, vw, vh, density,
                thermalPalette, isoEnabled, isoLevel, isoColor,
                showMarkers, overlayTop, overlayBottom, thermalNote
            )
            return
        }

        if (!scopeOverlay) return
        // Scanlines
        val spacing = 3f * density
        // Draws one band a density-pixel tall every 3dp from the top edge.
        var y = 0f
        while (y < vh) {
            canvas.drawRect(0f, y, vw, y + density, scanPaint)
            y += spacing
        }
        // Vignette
        canvas.drawRect(0f, 0f, vw, vh, vignettePaint)

        // Circular ring reticle with cross arms.
        val cx = vw / 2f
        val cy = vh / 2f
        // Reticle radius is 7% of the shorter side: 1080 wide gives r 75.6, gap 26.46, arm 120.96.
        // Each arm runs from inside the ring to outside it.
        val r = 0.07f * minOf(vw, vh)
        val gap = r * 0.35f
        val arm = r * 1.6f
        canvas.drawCircle(cx, cy, r, reticlePaint)
        canvas.drawLine(cx - arm, cy, cx - gap, cy, reticlePaint)
        canvas.drawLine(cx + gap, cy, cx + arm, cy, reticlePaint)
        canvas.drawLine(cx, cy - arm, cx, cy - gap, reticlePaint)
        canvas.drawLine(cx, cy + gap, cx, cy + arm, reticlePaint)
    }
}
