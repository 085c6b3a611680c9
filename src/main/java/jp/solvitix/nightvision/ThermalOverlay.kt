/*
 * Draws thermal-mode annotations over a frame the caller has already drawn. These are a white
 * center box with cross arms labeled with the center level, optional hot and cold triangle
 * markers, a vertical color scale on the right edge with an optional isotherm line, and disclaimer
 * text near the top. Marker positions arrive in frame bitmap pixels and are mapped through the
 * caller's draw matrix to land on the cropped, possibly mirrored image. Levels 0–255 are shown as
 * 0–100. Paints, path, point buffer and rect are shared across sections and calls, so each section
 * sets the color, width or alignment it needs, and label's box depends on the current text
 * alignment.
 */
package jp.solvitix.nightvision

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Outline-style thermal monitor overlay: center reference box/cross, hot/cold
 * markers, and a vertical heat scale. Levels are shown as relative values
 * 0–100 only, not temperatures.
 */
class ThermalOverlay {
    /**
     * Color and width are changed by the center box, scale border, isotherm and marker outline, so
     * each sets them before drawing.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; isFakeBoldText = true
    }
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
    /**
     * Only the first four slots are used, holding the hot point then the cold point.
     */
    private val pts = FloatArray(6)
    private val path = Path()
    private val tmpRect = RectF()

    fun draw(
        canvas: Canvas,
        s: ThermalStats,
        m: Matrix,
        cw: Float,
        ch: Float,
        d: Float,
        palette: IntArray,
        isoEnabled: Boolean,
        isoLevel: Int,
        isoColor: Int,
        showMarkers: Boolean,
        top: Float,
        bottom: Float,
        note: String?
    ) {
        // Reset on every call because the disclaimer section shrinks the text size and the scale
        // section thins the stroke.
        text.textSize = 12f * d
        stroke.strokeWidth = 2f * d

        // --- Center reference ---
        val cx = cw / 2f
        val cy = ch / 2f
        val half = 14f * d
        stroke.color = Color.WHITE
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, stroke)
        canvas.drawLine(cx - half * 1.8f, cy, cx - half, cy, stroke)
        canvas.drawLine(cx + half, cy, cx + half * 1.8f, cy, stroke)
        canvas.drawLine(cx, cy - half * 1.8f, cx, cy - half, stroke)
        canvas.drawLine(cx, cy + half, cx, cy + half * 1.8f, stroke)
        label(canvas, "中心 ${pct(s.centerLevel)}", cx + half + 4f * d, cy - half - 4f * d, d)

        // --- Hot / cold markers ---
        if (showMarkers) {
            pts[0] = s.maxX.toFloat(); pts[1] = s.maxY.toFloat()
            pts[2] = s.minX.toFloat(); pts[3] = s.minY.toFloat()
            // Maps both points in place from bitmap pixels to view coordinates, including the crop
            // offset and any mirroring.
            m.mapPoints(pts, 0, pts, 0, 2)
            marker(canvas, pts[0], pts[1], d, up = true, 0xFFFF3B30.toInt())
            label(canvas, "高 ${pct(s.maxLevel)}", pts[0] + 10f * d, pts[1] - 10f * d, d)
            marker(canvas, pts[2], pts[3], d, up = false, 0xFF2F8CFF.toInt())
            label(canvas, "低 ${pct(s.minLevel)}", pts[2] + 10f * d, pts[3] + 20f * d, d)
        }

        // --- Vertical heat scale ---
        val bw = 12f * d
        // Scale spans the space between the insets less 28dp at each end, and is skipped when that
        // space is 60dp or shorter.
        val barTop = top + 28f * d
        val barBottom = ch - bottom - 28f * d
        if (barBottom - barTop > 60f * d) {
            val right = cw - 10f * d
            val left = right - bw
            // One band per pixel of height, capped at 256: a 400px bar gets 256 bands, a 150px bar
            // 150.
            val steps = min(256, (barBottom - barTop).toInt().coerceAtLeast(1))
            for (i in 0 until steps) {
                // Maps band index onto levels from 255 at the top to 0 at the bottom. With 150
                // bands, i=75 gives 75*255/149 ≈ 128.36, rounded to 128, so level 127.
                val lv = 255 - ((i * 255f) / (steps - 1).coerceAtLeast(1)).roundToInt()
                fill.color = if (isoEnabled && lv >= isoLevel) isoColor else palette[lv]
                val y0 = barTop + (barBottom - barTop) * i / steps
                // The extra pixel overlaps the next band so fractional edges leave no uncovered
                // rows.
                val y1 = barTop + (barBottom - barTop) * (i + 1) / steps + 1f
                canvas.drawRect(left, y0, right, y1, fill)
            }
            stroke.color = 0xCCFFFFFF.toInt(); stroke.strokeWidth = 1f * d
            canvas.drawRect(left, barTop, right, barBottom, stroke)
            // Right alignment makes label shift its background box left of x, so these captions
            // end at the bar's right edge.
            text.textAlign = Paint.Align.RIGHT
            label(canvas, "高", right, barTop - 6f * d, d)
            label(canvas, "低", right, barBottom + 16f * d, d)
            if (isoEnabled) {
                // Places the line by the same top-high mapping as the bands; isoLevel 200 gives
                // frac 55/255 ≈ 0.216 of the way down.
                val frac = (255 - isoLevel) / 255f
                val yi = barTop + (barBottom - barTop) * frac
                stroke.color = isoColor; stroke.strokeWidth = 2f * d
                canvas.drawLine(left - 8f * d, yi, right, yi, stroke)
                label(canvas, pct(isoLevel), left - 10f * d, yi + 4f * d, d)
            }
            // Restored because the disclaimer and the next call's labels expect left alignment.
            text.textAlign = Paint.Align.LEFT
        }

        // --- Disclaimer ---
        text.textSize = 10.5f * d
        // The first line sits 14dp below the top inset; a note, if given, goes 16dp below it.
        var y = top + 14f * d
        label(canvas, "サーモ表示：明るさ由来の相対値（0〜100）・実温度ではありません", 10f * d, y, d)
        note?.let { y += 16f * d; label(canvas, it, 10f * d, y, d) }
    }

    /**
     * Rounds to a 0–100 string: 255 gives 100, 128 gives 50 (50.2), 0 gives 0.
     */
    private fun pct(level: Int) = (level * 100f / 255f).roundToInt().toString()

    /**
     * Draws a triangle of radius 9dp with its apex above the point when up is true and below
     * otherwise, and its base 0.7r on the opposite side. It is filled in the given color, then
     * outlined in white.
     */
    private fun marker(c: Canvas, x: Float, y: Float, d: Float, up: Boolean, color: Int) {
        val r = 9f * d
        path.reset()
        if (up) { path.moveTo(x, y - r); path.lineTo(x - r, y + r * 0.7f); path.lineTo(x + r, y + r * 0.7f) }
        else { path.moveTo(x, y + r); path.lineTo(x - r, y - r * 0.7f); path.lineTo(x + r, y - r * 0.7f) }
        path.close()
        fill.color = color
        c.drawPath(path, fill)
        stroke.color = Color.WHITE; stroke.strokeWidth = 1.5f * d
        c.drawPath(path, stroke)
    }

    /**
     * Measures the string and font metrics to size a rounded translucent backing, offsets it to
     * match the current alignment, then draws the text with its baseline at y.
     */
    private fun label(c: Canvas, s: String, x: Float, y: Float, d: Float) {
        val w = text.measureText(s)
        val fm = text.fontMetrics
        val left = when (text.textAlign) {
            Paint.Align.RIGHT -> x - w
            Paint.Align.CENTER -> x - w / 2
            else -> x
        }
        // Ascent is negative, so y + ascent is above the baseline; 3dp side and 2dp vertical
        // padding surround the glyphs.
        tmpRect.set(left - 3f * d, y + fm.ascent - 2f * d, left + w + 3f * d, y + fm.descent + 2f * d)
        c.drawRoundRect(tmpRect, 4f * d, 4f * d, bg)
        c.drawText(s, x, y, text)
    }
}
