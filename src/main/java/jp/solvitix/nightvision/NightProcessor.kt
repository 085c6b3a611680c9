/*
 * Turns each YUV_420_888 camera frame into a night-vision preview bitmap. The planes are copied
 * into byte buffers and blended into a running temporal average. The result is then spatially
 * blurred, mapped through an auto-levelled exposure lookup table, and coloured either by a mode
 * palette or by a chroma-scaled YUV-to-RGB conversion. While a burst capture is pending, raw
 * frames are also summed; when the last one arrives they are averaged and rendered as a still
 * through the same blur, level, LUT and render steps, with unsmoothed levels, and the still is
 * passed to the callback. Changing mode, thermal palette or isotherm settings marks the palette
 * dirty, so it is rebuilt at the start of the next processed frame. Only the capture fields are
 * guarded by capLock; the other buffers are reused from frame to frame without a lock.
 */
package jp.solvitix.nightvision

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import kotlin.math.pow

class NightProcessor {

    // ---- 設定値 ----
    @Volatile var mode: NightMode = NightMode.GREEN
        set(value) { field = value; paletteDirty = true }

    /**
     * Multiplies the level-normalised luminance before clamping to 0..1, so values above 1 push
     * more of the range to full brightness.
     */
    @Volatile var gain: Float = 1.5f
    /**
     * Exponent applied after clamping; below 1 it lifts the dark tones.
     */
    @Volatile var gamma: Float = 0.6f
    /**
     * Each new frame enters the running average with weight 1/(stackLevel+1); at 3 a frame
     * contributes 25% and the older average 75%.
     */
    @Volatile var stackLevel: Int = 3
    /**
     * When false, levels returns a fixed 0..255 instead of histogram percentiles.
     */
    @Volatile var autoLevel: Boolean = true
    @Volatile var spatialDenoise: Boolean = true
    /**
     * Read only by the COLOR branch of render, where it scales the chroma offsets.
     */
    @Volatile var saturation: Float = 1.2f      // フルカラー時の彩度

    @Volatile var thermalPalette: ThermalPalette = ThermalPalette.IRONBOW
        set(value) { field = value; paletteDirty = true }

    @Volatile var isothermEnabled: Boolean = false
        set(value) { field = value; paletteDirty = true }
    /**
     * Compared against display levels (LUT output), both in the palette and in the hot-pixel count
     * of computeStats.
     */
    @Volatile var isothermLevel: Int = 200
        set(value) { field = value.coerceIn(0, 255); paletteDirty = true }

    /** サーマルモード時のプレビュー温度統計。それ以外のモードでは null。 */
    @Volatile var lastStats: ThermalStats? = null
        private set

    // ---- 連写キャプチャ（確定版のためのフレーム積算）----
    private val capLock = Any()
    /**
     * Number of frames still to add to the pending capture; above zero means a capture is in
     * progress.
     */
    private var capRemaining = 0
    private var capCallback: ((Bitmap, ThermalStats?) -> Unit)? = null
    /**
     * Hold running sums of raw 0..255 samples, not averages; handleCapture divides them by
     * capCount at the end.
     */
    private var capY = FloatArray(0)
    private var capU = FloatArray(0)
    private var capV = FloatArray(0)
    private var capCount = 0

    /** 次のプレビューフレームから N 枚を積算して「確定版」静止画を生成する */
    fun requestCapture(frames: Int, callback: (Bitmap, ThermalStats?) -> Unit): Boolean {
        synchronized(capLock) {
            // Returns false while a capture is still collecting, so a second request cannot
            // replace the first callback.
            if (capRemaining > 0) return false
            // Zero or negative frame counts are treated as one frame.
            capRemaining = frames.coerceAtLeast(1)
            capCount = 0
            capCallback = callback
            return true
        }
    }

    // ---- 内部状態 ----
    var width = 0
        private set
    var height = 0
        private set
    private var yBuf = ByteArray(0)
    private var uBuf = ByteArray(0)
    private var vBuf = ByteArray(0)
    /**
     * Temporal average of the luma and chroma planes, kept across frames until accValid is
     * cleared.
     */
    private var accY = FloatArray(0)
    private var accU = FloatArray(0)
    private var accV = FloatArray(0)
    /**
     * Scratch arrays for blur121; a blurred result lives in tmpA and is overwritten by the next
     * blur call.
     */
    private var tmpA = FloatArray(0)
    private var tmpB = FloatArray(0)
    private var pixels = IntArray(0)

    /**
     * While false, the next frame seeds the average directly instead of blending into stale data.
     */
    private var accValid = false
    /**
     * Display levels eased toward the measured percentiles in process, so exposure does not jump
     * between frames.
     */
    private var lowS = 0f
    private var highS = 255f

    // 輝度(0..255) -> 0..255 のLUT（0.25刻み）
    private val lut = IntArray(LUT_SIZE)

    // モード別の疑似カラーパレット（256）
    private var palette = IntArray(256)
    // 等温線の無い「素」のパレット
    @Volatile
    var scalePalette: IntArray = IntArray(256)
        private set
    @Volatile private var paletteDirty = true

    // プレビュー用に Bitmap をローテーション再利用
    private val buffers = arrayOfNulls<Bitmap>(3)
    /**
     * Three bitmaps are rotated, so a returned bitmap is not written again until two more frames
     * have been processed.
     */
    private var bufIdx = 0

    fun reset() {
        // The next frame restarts the temporal average from scratch.
        accValid = false
    }

    /** ImageProxy (YUV_420_888) を受け取り、表示用 Bitmap を返す */
    fun process(image: ImageProxy): Bitmap {
        val w = image.width
        val h = image.height
        ensureSize(w, h)
        readPlanes(image, w, h)

        if (paletteDirty) {
            // Cleared before the rebuild, so a setter that runs during the rebuild marks it dirty
            // again and the next frame picks up the change.
            paletteDirty = false
            val base = buildPalette(mode, thermalPalette)
            // Keeps the palette without isotherm replacement.
            scalePalette = base
            palette = if (mode == NightMode.THERMAL && isothermEnabled)
                applyIsotherm(base, isothermLevel, thermalPalette)
            else base
        }

        val n = w * h
        // Chroma planes are quarter size; 640x480 gives 307200 luma and 76800 chroma samples.
        val cn = (w / 2) * (h / 2)

        // ---- 積算バッファ（各フレームを 1/(N+1) で加算 = 時間方向ローパス）----
        if (!accValid) {
            for (i in 0 until n) accY[i] = (yBuf[i].toInt() and 0xFF).toFloat()
            for (i in 0 until cn) {
                accU[i] = (uBuf[i].toInt() and 0xFF).toFloat()
                accV[i] = (vBuf[i].toInt() and 0xFF).toFloat()
            }
            accValid = true
        } else {
            val a = 1f / (stackLevel + 1)
            // Exponential moving average: with a = 0.25, an average of 40 and a new sample of 80
            // becomes 50.
            for (i in 0 until n) accY[i] += ((yBuf[i].toInt() and 0xFF) - accY[i]) * a
            for (i in 0 until cn) {
                accU[i] += ((uBuf[i].toInt() and 0xFF) - accU[i]) * a
                accV[i] += ((vBuf[i].toInt() and 0xFF) - accV[i]) * a
            }
        }

        // ---- 確定版キャプチャ（連写フレームの積算から静止画を生成）----
        handleCapture(w, h)

        // ---- プレビュー: 空間平滑化 -> 露出LUT -> 着色 ----
        val s = smooth(accY, w, h)

        // 自動レベルは 1/3 間引きサンプリング
        val lv = levels(s, n)
        // Levels move 15% of the remaining gap each frame; a low level of 0 facing a measured 20
        // becomes 3.
        lowS += (lv[0] - lowS) * 0.15f
        highS += (lv[1] - highS) * 0.15f
        // This runs after handleCapture, which also overwrites the shared lut, so the preview
        // frame is built with its own eased levels.
        buildLut(lowS, highS)

        render(s, accU, accV, w, h, pixels)

        // Statistics come from the blurred luminance, before the colour mapping.
        lastStats = if (mode == NightMode.THERMAL) computeStats(s, w, h) else null

        val bmp = buffers[bufIdx] ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
            buffers[bufIdx] = it
        }
        bufIdx = (bufIdx + 1) % buffers.size
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        return bmp
    }

    private fun ensureSize(w: Int, h: Int) {
        // A resolution change reallocates every buffer and resets the average and levels.
        if (w == width && h == height) return
        width = w; height = h
        val n = w * h
        val cn = (w / 2) * (h / 2)
        yBuf = ByteArray(n)
        accY = FloatArray(n); tmpA = FloatArray(n); tmpB = FloatArray(n)
        pixels = IntArray(n)
        capY = FloatArray(n)
        uBuf = ByteArray(cn); vBuf = ByteArray(cn)
        accU = FloatArray(cn); accV = FloatArray(cn)
        capU = FloatArray(cn); capV = FloatArray(cn)
        // Cached bitmaps have the old dimensions, so they are dropped and recreated lazily.
        buffers.forEachIndexed { i, _ -> buffers[i] = null }
        accValid = false
        lowS = 0f; highS = 255f
        // A capture already in progress keeps its remaining count, but its sums restart on the
        // next frame at the new size.
        synchronized(capLock) { capCount = 0 }
    }

    private fun readPlanes(image: ImageProxy, w: Int, h: Int) {
        val yPlane = image.planes[0]
        val yb = yPlane.buffer
        val rs = yPlane.rowStride
        // When rows have no padding, the whole plane is copied in one bulk read.
        if (rs == w && yb.capacity() >= w * h) {
            yb.position(0); yb.get(yBuf, 0, w * h)
        } else {
            // Otherwise each row is copied on its own, skipping the padding bytes past w.
            for (row in 0 until h) {
                yb.position(row * rs)
                yb.get(yBuf, row * w, w)
            }
        }

        val cw = w / 2
        val ch = h / 2
        val uP = image.planes[1]
        val vP = image.planes[2]
        val ub = uP.buffer
        val vb = vP.buffer
        val urs = uP.rowStride
        val ups = uP.pixelStride
        val vrs = vP.rowStride
        val vps = vP.pixelStride
        val ulim = ub.limit()
        val vlim = vb.limit()
        // Index arithmetic uses pixelStride, so both planar (stride 1) and interleaved (stride 2)
        // chroma layouts are read.
        for (row in 0 until ch) {
            val o = row * cw
            for (col in 0 until cw) {
                val ui = row * urs + col * ups
                val vi = row * vrs + col * vps
                // Indices past the buffer limit get -128, which reads back as unsigned 128, the
                // neutral chroma value.
                uBuf[o + col] = if (ui < ulim) ub.get(ui) else (-128).toByte()
                vBuf[o + col] = if (vi < vlim) vb.get(vi) else (-128).toByte()
            }
        }
    }

    private fun handleCapture(w: Int, h: Int) {
        val n = w * h
        val cn = (w / 2) * (h / 2)
        val cb: ((Bitmap, ThermalStats?) -> Unit)?
        val count: Int
        synchronized(capLock) {
            if (capRemaining <= 0) return
            // The first frame of a capture clears the sums left over from the previous capture.
            if (capCount == 0) {
                capY.fill(0f); capU.fill(0f); capV.fill(0f)
            }
            for (i in 0 until n) capY[i] += (yBuf[i].toInt() and 0xFF).toFloat()
            for (i in 0 until cn) {
                capU[i] += (uBuf[i].toInt() and 0xFF).toFloat()
                capV[i] += (vBuf[i].toInt() and 0xFF).toFloat()
            }
            capCount++
            capRemaining--
            if (capRemaining > 0) return
            // Callback and count are taken under the lock, and rendering happens outside it, so
            // requestCapture is not blocked while the still is built.
            cb = capCallback; capCallback = null
            count = capCount; capCount = 0
        }
        // count is at least 1 here, because capCount was incremented before reaching this point.
        val inv = 1f / count
        val y = FloatArray(n) { capY[it] * inv }
        val u = FloatArray(cn) { capU[it] * inv }
        val v = FloatArray(cn) { capV[it] * inv }

        // 確定版: 空間平滑化（積算枚数が多ければ時間積算のみ）
        val thermal = mode == NightMode.THERMAL
        // Thermal is always blurred; other modes are blurred only when denoise is on and fewer
        // than 4 frames were averaged. smooth returns either its input or the shared tmpA buffer,
        // so the result is copied.
        val lum = if (thermal || (spatialDenoise && count < 4)) smooth(y, w, h).copyOf() else y

        // 確定版はレベルを時間平滑化せずにそのまま使う
        val lv = levels(lum, n)
        // Uses the levels of this still only and writes the shared lut, which the preview rebuilds
        // afterwards.
        buildLut(lv[0], lv[1])
        val px = IntArray(n)
        render(lum, u, v, w, h, px)

        val stats = if (thermal) computeStats(lum, w, h) else null
        val out = Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        cb?.invoke(out, stats)
    }

    /** モード別の空間平滑化（量子化ノイズ抑制）。サーマルは3回かける */
    private fun smooth(src: FloatArray, w: Int, h: Int): FloatArray {
        // Thermal gets three blur passes whether or not spatialDenoise is set.
        val thermal = mode == NightMode.THERMAL
        var cur = src
        if (spatialDenoise || thermal) cur = blur121(cur, w, h)
        if (thermal) { cur = blur121(cur, w, h); cur = blur121(cur, w, h) }
        // May return src itself when no pass runs.
        return cur
    }

    private fun levelOf(v: Float): Int {
        // The LUT index is luminance times 4; 100.3 maps to index 401, and out-of-range values
        // clamp to 0 or 1023.
        var idx = (v * LUT_SCALE).toInt()
        if (idx < 0) idx = 0 else if (idx > LUT_SIZE - 1) idx = LUT_SIZE - 1
        return lut[idx]
    }

    /** 輝度から温度統計と等温線被覆率を算出（1/4サンプリング・LUTで表示レベルに変換）*/
    private fun computeStats(lum: FloatArray, w: Int, h: Int): ThermalStats {
        var mn = Float.MAX_VALUE; var mx = -Float.MAX_VALUE
        var mnIdx = 0; var mxIdx = 0
        var hot = 0; var total = 0
        val iso = isothermLevel
        // 端 min(w,h)/40（最低2px）は除外
        val margin = maxOf(2, minOf(w, h) / 40)
        // Stepping by 2 in both directions samples a quarter of the interior pixels.
        var y = margin; while (y < h - margin) { val r = y * w
            var x = margin; while (x < w - margin) {
                val v = lum[r + x]
                if (v < mn) { mn = v; mnIdx = r + x }
                if (v > mx) { mx = v; mxIdx = r + x }
                // Counts samples whose display level reaches isothermLevel; the count becomes the
                // coverage fraction.
                if (levelOf(v) >= iso) hot++
                total++; x += 2
            }; y += 2 }
        // 画面中央7x7の平均 = 中心エリアの代表温度
        var cSum = 0f; var cCnt = 0
        val cx = w / 2; val cy = h / 2
        for (dy in -3..3) for (dx in -3..3) {
            val xx = cx + dx; val yy = cy + dy
            // The 7x7 window is bounds-checked, so frames smaller than 7 pixels average only the
            // pixels that exist.
            if (xx in 0..w - 1 && yy in 0..h - 1) { cSum += lum[yy * w + xx]; cCnt++ }
        }
        val center = if (cCnt > 0) cSum / cCnt else 0f
        // If the margins leave no samples, the extremes fall back to 0 and both positions to pixel
        // 0.
        if (total == 0) { mn = 0f; mx = 0f }
        // Min, max and centre are reported as display levels; the flat indices are split into x =
        // idx % w and y = idx / w.
        return ThermalStats(
            levelOf(mn), levelOf(mx), levelOf(center),
            mnIdx % w, mnIdx / w, mxIdx % w, mxIdx / w,
            w, h, if (total > 0) hot / total.toFloat() else 0f
        )
    }

    /**
     * 1-2-1 ガウシアン（分離可能）。辺はクランプ。
     */
    private fun blur121(src: FloatArray, w: Int, h: Int): FloatArray {
        // Frames under 3 pixels in either dimension skip the blur and return the input unchanged.
        if (w < 3 || h < 3) return src
        // 横パス: src -> tmpB
        val t = tmpB
        for (y in 0 until h) {
            val r = y * w
            // The edge pixel stands in for its missing neighbour, giving weights 3:1 that still
            // sum to 4.
            t[r] = (src[r] * 3f + src[r + 1]) * 0.25f
            for (x in 1 until w - 1) {
                t[r + x] = (src[r + x - 1] + 2f * src[r + x] + src[r + x + 1]) * 0.25f
            }
            t[r + w - 1] = (src[r + w - 2] + 3f * src[r + w - 1]) * 0.25f
        }
        // 縦パス: tmpB -> tmpA
        val d = tmpA
        // The top row is clamped the same way, in the vertical direction.
        for (x in 0 until w) {
            d[x] = (t[x] * 3f + t[x + w]) * 0.25f
        }
        for (y in 1 until h - 1) {
            val r = y * w
            for (x in 0 until w) {
                d[r + x] = (t[r + x - w] + 2f * t[r + x] + t[r + x + w]) * 0.25f
            }
        }
        val last = (h - 1) * w
        for (x in 0 until w) {
            d[last + x] = (t[last + x - w] + 3f * t[last + x]) * 0.25f
        }
        // Returns tmpA. Chained calls work because the horizontal pass reads src (possibly tmpA)
        // completely into tmpB before the vertical pass writes tmpA.
        return d
    }

    private fun levels(lum: FloatArray, n: Int): FloatArray {
        if (!autoLevel) return floatArrayOf(0f, 255f)
        val hist = histBuf
        hist.fill(0)
        var total = 0
        var i = 0
        // Only every third pixel is counted, which cuts the histogram work to a third.
        while (i < n) {
            val v = lum[i].toInt()
            hist[if (v < 0) 0 else if (v > 255) 255 else v]++
            total++
            i += 3
        }
        // Levels come from the 1st and 99.5th percentiles; with 102400 samples the thresholds are
        // 1024 and 101888.
        val loT = total * 0.01f
        val hiT = total * 0.995f
        var acc = 0
        var lo = 0
        var hi = 255
        var loFound = false
        for (k in 0..255) {
            acc += hist[k]
            if (!loFound && acc >= loT) { lo = k; loFound = true }
            if (acc >= hiT) { hi = k; break }
        }
        // Keeps at least 16 levels between low and high; lo 250, hi 252 becomes hi 255 because of
        // the cap.
        if (hi < lo + 16) hi = minOf(255, lo + 16)
        return floatArrayOf(lo.toFloat(), hi.toFloat())
    }

    /**
     * Reused by every levels call instead of allocating a histogram per frame.
     */
    private val histBuf = IntArray(256)

    private fun buildLut(lo: Float, hi: Float) {
        // A span under 16 is widened to 16 to avoid extreme contrast.
        val range = maxOf(hi - lo, 16f)
        val g = gain
        val gm = gamma
        // 1024 entries cover luminance 0..255.75 in steps of 0.25.
        for (i in 0 until LUT_SIZE) {
            val v = i / LUT_SCALE
            var x = (v - lo) / range * g
            x = if (x < 0f) 0f else if (x > 1f) 1f else x
            // Example: with lo 10, hi 210, gain 1.5 and gamma 0.6, an input of 50 gives x = 0.3,
            // and 0.3^0.6 ≈ 0.486 maps to level 124.
            lut[i] = (x.toDouble().pow(gm.toDouble()).toFloat() * 255f + 0.5f).toInt()
        }
    }

    private fun render(lum: FloatArray, u: FloatArray, v: FloatArray, w: Int, h: Int, dst: IntArray) {
        val n = w * h
        // Every mode except COLOR maps through the LUT and then the palette, so display levels
        // index the palette directly.
        if (mode != NightMode.COLOR) {
            val pal = palette
            val maxIdx = LUT_SIZE - 1
            for (i in 0 until n) {
                var idx = (lum[i] * LUT_SCALE).toInt()
                if (idx < 0) idx = 0 else if (idx > maxIdx) idx = maxIdx
                dst[i] = pal[lut[idx]]
            }
            return
        }
        // フルカラー: LUT後の輝度と色差から RGB を合成
        val cw = maxOf(1, w / 2)
        val ch = maxOf(1, h / 2)
        val sat = saturation
        val maxIdx = LUT_SIZE - 1
        for (y in 0 until h) {
            val row = y * w
            // Each chroma sample covers a 2x2 luma block; with odd sizes the last row or column
            // reuses the final chroma sample.
            val crow = minOf(y shr 1, ch - 1) * cw
            for (x in 0 until w) {
                val l = lum[row + x]
                var idx = (l * LUT_SCALE).toInt()
                if (idx < 0) idx = 0 else if (idx > maxIdx) idx = maxIdx
                val oy = lut[idx].toFloat()
                val ci = crow + minOf(x shr 1, cw - 1)
                // 出力輝度/入力輝度の比で色差をスケール（上限3倍）
                val k = minOf((oy + 1f) / (l + 6f), 3f) * sat
                val cu = (u[ci] - 128f) * k
                val cv = (v[ci] - 128f) * k
                // Standard YCbCr-to-RGB coefficients applied to the LUT-mapped luma.
                val r = clamp255(oy + 1.402f * cv)
                val g = clamp255(oy - 0.344f * cu - 0.714f * cv)
                val b = clamp255(oy + 1.772f * cu)
                // -0x1000000 sets alpha to fully opaque.
                dst[row + x] = -0x1000000 or (r shl 16) or (g shl 8) or b
            }
        }
    }

    companion object {
        private const val LUT_SIZE = 1024
        private const val LUT_SCALE = 4f // 0.25 ステップの量子化

        /**
         * Truncates rather than rounds values inside the range.
         */
        private fun clamp255(x: Float): Int = if (x < 0f) 0 else if (x > 255f) 255 else x.toInt()

        private fun argb(r: Int, g: Int, b: Int): Int =
            -0x1000000 or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

        /** (位置, R, G, B) の区分線形グラデーション → ARGB 色 */
        private fun gradient(stops: Array<FloatArray>, t: Float): Int {
            // Finds the first stop at or beyond t and interpolates linearly from the stop before
            // it.
            for (i in 1 until stops.size) {
                val s1 = stops[i]
                if (t <= s1[0]) {
                    val s0 = stops[i - 1]
                    val f = (t - s0[0]) / (s1[0] - s0[0])
                    return argb(
                        (s0[1] + (s1[1] - s0[1]) * f).toInt(),
                        (s0[2] + (s1[2] - s0[2]) * f).toInt(),
                        (s0[3] + (s1[3] - s0[3]) * f).toInt(),
                    )
                }
            }
            // A t beyond the last stop takes the last stop's colour.
            stops.last().let { return argb(it[1].toInt(), it[2].toInt(), it[3].toInt()) }
        }

        // アイアンボウ: 黒→深い紫→紫→赤→橙→黄→白
        private val IRONBOW_STOPS = arrayOf(
            floatArrayOf(0.00f, 0f, 0f, 0f),
            floatArrayOf(0.15f, 30f, 0f, 90f),
            floatArrayOf(0.35f, 130f, 0f, 160f),
            floatArrayOf(0.55f, 220f, 40f, 60f),
            floatArrayOf(0.75f, 255f, 140f, 0f),
            floatArrayOf(0.90f, 255f, 220f, 60f),
            floatArrayOf(1.00f, 255f, 255f, 255f),
        )
        // 虹色: 冷→温のフルスペクトラム（最暗点は紫紺から始まる）
        private val RAINBOW_STOPS = arrayOf(
            floatArrayOf(0.00f, 10f, 0f, 60f),
            floatArrayOf(0.18f, 0f, 40f, 255f),
            floatArrayOf(0.38f, 0f, 220f, 255f),
            floatArrayOf(0.55f, 40f, 230f, 40f),
            floatArrayOf(0.72f, 255f, 240f, 0f),
            floatArrayOf(0.88f, 255f, 60f, 0f),
            floatArrayOf(1.00f, 255f, 255f, 255f),
        )

        fun thermalColor(p: ThermalPalette, v: Int): Int = when (p) {
            ThermalPalette.WHITE_HOT -> argb(v, v, v)
            // Inverts the grey ramp, so hot areas appear dark.
            ThermalPalette.BLACK_HOT -> argb(255 - v, 255 - v, 255 - v)
            ThermalPalette.IRONBOW -> gradient(IRONBOW_STOPS, v / 255f)
            ThermalPalette.RAINBOW -> gradient(RAINBOW_STOPS, v / 255f)
        }

        fun buildPalette(m: NightMode, tp: ThermalPalette = ThermalPalette.IRONBOW): IntArray {
            val p = IntArray(256)
            for (v in 0..255) {
                // lift = v²/255 grows toward the bright end; v = 128 gives about 64.
                val lift = v * v / 255f
                p[v] = when (m) {
                    // At v = 255 the green mode gives RGB (145, 255, 104), so highlights drift
                    // toward pale green.
                    NightMode.GREEN -> argb((0.12f * v + 0.45f * lift).toInt(), v, (0.06f * v + 0.35f * lift).toInt())
                    NightMode.MONO, NightMode.COLOR -> argb(v, v, v)
                    NightMode.RED -> argb(v, (0.15f * lift).toInt(), (0.05f * lift).toInt())
                    NightMode.THERMAL -> thermalColor(tp, v)
                }
            }
            return p
        }

        /** 等温線のハイライト色（パレットに応じて切り替え）*/
        fun isothermColor(tp: ThermalPalette): Int = when (tp) {
            // Uses red on greyscale palettes and green on coloured ones.
            ThermalPalette.WHITE_HOT, ThermalPalette.BLACK_HOT -> argb(255, 42, 42)
            else -> 0xFF39FF14.toInt()
        }

        /** 指定値以上を等温線カラー（全面塗りつぶし）に差し替えたパレット */
        fun applyIsotherm(base: IntArray, level: Int, tp: ThermalPalette): IntArray {
            val color = isothermColor(tp)
            val p = IntArray(256)
            // Every index at or above level takes the highlight colour; level 200 replaces 56
            // entries, and level 0 replaces all of them.
            for (i in 0..255) p[i] = if (i >= level) color else base[i]
            return p
        }
    }
}
