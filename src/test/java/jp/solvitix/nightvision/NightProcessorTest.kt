/*
 * Unit tests of NightProcessor on small YUV frames built from byte arrays, covering frame blending
 * and reset, auto levels with gain and gamma, palettes and the isotherm, thermal stats, reading of
 * padded and interleaved planes, and stacked capture. plane wraps bytes with a row stride and a
 * pixel stride; frame fills both chroma planes with 128, so colour is neutral unless a test
 * supplies its own planes. linear switches auto levels, denoise, gain and gamma off so expected
 * outputs equal input luminance.
 */
package jp.solvitix.nightvision

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.ImageProxy
import androidx.camera.core.StandInImage
import jp.solvitix.nightvision.NightMode.*
import jp.solvitix.nightvision.NightProcessor.Companion.applyIsotherm
import jp.solvitix.nightvision.NightProcessor.Companion.buildPalette
import jp.solvitix.nightvision.NightProcessor.Companion.isothermColor
import jp.solvitix.nightvision.NightProcessor.Companion.thermalColor
import jp.solvitix.nightvision.ThermalPalette.*
import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NightProcessorTest {
    private fun plane(b: ByteArray, rs: Int, ps: Int = 1) = StandInImage.plane(ByteBuffer.wrap(b), rs, ps)
    /**
     * A byte of -128 reads back as an unsigned 128, the neutral chroma value.
     */
    private fun frame(w: Int, h: Int, y: ByteArray, rs: Int = w,
        u: ImageProxy.PlaneProxy = plane(ByteArray(w * h / 4) { -128 }, w / 2), v: ImageProxy.PlaneProxy = u) =
        StandInImage(w, h, plane(y, rs), u, v)
    private fun flat(y: Int, w: Int = 4, h: Int = 4) = frame(w, h, ByteArray(w * h) { y.toByte() })
    /**
     * Truncates each Int to a byte, so 255 is stored as 0xFF and read back as 255 unsigned.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun grey(v: Int) = Color.rgb(v, v, v)
    /** Identity curve: output level = input luminance. */
    private fun linear(m: NightMode) = NightProcessor().apply {
        mode = m; autoLevel = false; spatialDenoise = false; gain = 1f; gamma = 1f
    }

    @Test
    fun firstFrameSeedsThenBlendsAndResetReseeds() {
        val p = linear(MONO)
        assertEquals(grey(100), p.process(flat(100)).getPixel(1, 1))
        assertEquals(grey(125), p.process(flat(200)).getPixel(1, 1)) // 100 + (200-100)/(3+1)
        // After reset the next frame seeds the output again instead of blending with 200.
        p.reset()
        assertEquals(grey(40), p.process(flat(40)).getPixel(1, 1))
    }

    @Test
    fun autoLevelsAndGainGammaCurve() {
        // Sampled pixels (every 3rd) are 20 or 100 -> lo 20, hi 100; unsampled pixel 1 is 60.
        val p = NightProcessor().apply { mode = MONO; spatialDenoise = false } // gain 1.5, gamma 0.6
        var still: Bitmap? = null
        assertTrue(p.requestCapture(1) { b, _ -> still = b })
        p.process(frame(6, 4, ByteArray(24) { if (it == 1) 60 else if (it < 12) 20 else 100 }))
        // Index 0 (20) sits at lo and gives 0. Index 1 (60) gives (60-20)/80 = 0.5, times gain 1.5
        // = 0.75, and 0.75^0.6 = 0.8415, so 255*0.8415 = 215. Index 23 (100) sits at hi and gives
        // 255.
        assertEquals(listOf(0, 215, 255).map(::grey), listOf(0, 1, 23).map { still!!.getPixel(it % 6, it / 6) })
        // Preview levels move 15% toward (100, 100 + 16): lo 15, hi 234.15 -> (100-15)/219.15*2.
        val q = linear(MONO).apply { autoLevel = true; gain = 2f }
        // 2*(100-15)/219.15 = 0.776 of 255 rounds to 198.
        assertEquals(grey(198), q.process(flat(100)).getPixel(0, 0))
    }

    @Test
    fun palettesAndIsotherm() {
        // Compares fixed entries of each mode's and each palette's lookup table, plus one isotherm
        // colour, with expected colours.
        assertEquals(
            listOf(Color.rgb(44, 128, 30), grey(128), Color.rgb(128, 9, 3), Color.rgb(55, 0, 107), grey(255),
                Color.rgb(10, 0, 60), Color.rgb(57, 255, 20)),
            listOf(buildPalette(GREEN)[128], buildPalette(MONO)[128], buildPalette(RED)[128],
                buildPalette(THERMAL)[51], buildPalette(THERMAL, BLACK_HOT)[0], buildPalette(THERMAL, RAINBOW)[0],
                isothermColor(IRONBOW)))
        val iso = applyIsotherm(buildPalette(MONO), 200, WHITE_HOT)
        // Entries below the level keep their grey; the entry at the level takes the WHITE_HOT
        // isotherm colour.
        assertEquals(listOf(grey(199), Color.rgb(255, 42, 42)), listOf(iso[199], iso[200]))

        val p = linear(THERMAL).apply { isothermEnabled = true; isothermLevel = 150 }
        // A flat frame at exactly the isotherm level is painted with the isotherm colour, so the
        // threshold is inclusive.
        assertEquals(isothermColor(IRONBOW), p.process(flat(150, 8, 8)).getPixel(4, 4))
        p.isothermLevel = 151
        // One step above the level, the same pixel gets the ordinary IRONBOW colour for 150.
        assertEquals(thermalColor(IRONBOW, 150), p.process(flat(150, 8, 8)).getPixel(4, 4))
    }

    @Test
    fun thermalStatsSkipEdgeMargin() {
        // Margin max(2, 120/40) = 3 (skips the 255 strip x < 3): 77 x 57 sampled points.
        val w = 160; val h = 120
        val y = ByteArray(w * h) { i ->
            val x = i % w; val r = i / w
            when { // 3x3 hot and cold spots, a centre square, an edge strip
                // Only one sampled point lands inside each 3x3 spot, so the hot and cold
                // coordinates come back exactly and the strip at x < 3 lies in the skipped margin.
                x < 3 -> 255; x in 40..42 && r in 60..62 -> 255; x in 120..122 && r in 80..82 -> 0
                x in 70..90 && r in 50..70 -> 130; else -> 100
            }.toByte()
        }
        val p = linear(THERMAL).apply { isothermLevel = 180; process(frame(w, h, y)) }
        val s = p.lastStats!!
        assertEquals(listOf(41, 61, 121, 81, 130), listOf(s.maxX, s.maxY, s.minX, s.minY, s.centerLevel))
        // Isotherm level 180 leaves only the single hot sample above it, one point out of the
        // 77x57 grid.
        assertEquals(1f / (77 * 57), s.hotRatio)
        p.mode = GREEN
        p.process(frame(w, h, y))
        // Switching to a non-thermal mode clears the previous stats.
        assertNull(p.lastStats)
    }

    @Test
    fun colorReadsPaddedRowsInterleavedChromaAndNeutralPastLimit() {
        // Y rows padded to 6; NV12 chroma: U view [U0 V0 U1], V view [V0 U1] (V1 past limit).
        val p = linear(COLOR).apply { saturation = 1f }
        val uv = bytes(128, 255, 255)
        val y = bytes(100, 100, 100, 100, 0, 0, 100, 100, 100, 100)
        // A row stride of 6 means bytes 4 and 5 are padding and row 1 starts at byte 6.
        val bmp = p.process(frame(4, 2, y, 6, plane(uv, 4, 2), plane(uv.copyOfRange(1, 3), 4, 2)))
        // Chroma scale (100+1)/(100+6): V0 255 -> r 255, g 100 - 0.714*121; U1 255 -> b 255.
        val row0 = (0..3).map { bmp.getPixel(it, 0) }
        assertEquals(listOf(Color.rgb(255, 13, 100), Color.rgb(100, 58, 255)), listOf(row0[1], row0[2]))
        // Both rows share one chroma row and row 1 is read past the padding, so it repeats row 0.
        assertEquals(row0, (0..3).map { bmp.getPixel(it, 1) })
    }

    @Test
    fun captureAveragesFramesAndRefusesSecondRequest() {
        val p = linear(MONO)
        var still: Bitmap? = null
        assertTrue(p.requestCapture(2) { b, _ -> still = b })
        // While the first capture is pending, a second request is refused and its callback must
        // never run.
        assertFalse(p.requestCapture(1) { _, _ -> fail() })
        p.process(flat(40))
        // No still after the first of the two requested frames.
        assertNull(still)
        // The preview blends 40 toward 80 by a quarter and gives 50; the still averages 40 and 80
        // to 60.
        assertEquals(grey(50), p.process(flat(80)).getPixel(0, 0)) // preview stacks 1/4
        assertEquals(grey(60), still!!.getPixel(0, 0))
        // Once the capture has completed, a new request is accepted again.
        assertTrue(p.requestCapture(1) { _, _ -> })
    }
}
