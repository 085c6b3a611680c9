/*
 * Collects device temperature readings. Ambient temperature arrives through onSensorChanged once
 * start() registers the listener. Battery temperature, thermal status and headroom change only
 * when poll() runs, and start() calls it once. Each value sits in a volatile field, so other
 * threads see the latest write. summary() and isHot only read these fields, so callers must call
 * poll() again to refresh them, and stop() unregisters the sensor listener.
 */
package jp.solvitix.nightvision

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.util.Locale

/**
 * 端末の温度・熱状態を実測する。
 *
 * - AMBIENT_TEMPERATURE: 端末周辺(外気)温度の実測センサ。
 * - TYPE_AMBIENT_TEMPERATURE の有無で「測定中」/「非搭載」を切り替える。
 * - バッテリー温度(実測値)＋ API 29+ の熱ステータス、API 30+ の熱ヘッドルームも取得。
 */
class DeviceThermal(ctx: Context) : SensorEventListener {
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val ctx = ctx

    /**
     * Stays null until the first sensor event, so null means either no sensor or no reading yet;
     * summary() tells these apart with hasAmbientSensor.
     */
    @Volatile var ambientC: Float? = null
        private set
    @Volatile var batteryC: Float? = null
        private set
    @Volatile var thermalStatus: Int = PowerManager.THERMAL_STATUS_NONE
        private set
    /** API30+: 熱的ヘッドルーム(10秒後の予測、1.0で熱スロットリング突入想定)。取得できなければ NaN */
    @Volatile var headroom: Float = Float.NaN
        private set

    private val ambientSensor: Sensor? = sm.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE)
    val hasAmbientSensor: Boolean get() = ambientSensor != null

    fun start() {
        // Without the sensor nothing is registered and ambientC stays null.
        ambientSensor?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        poll()
    }

    fun stop() { sm.unregisterListener(this) }

    /** バッテリー温度・熱ステータス・ヘッドルームを読む。 */
    fun poll() {
        try {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            // Int.MIN_VALUE marks a null intent or a missing temperature extra, which leaves
            // batteryC null.
            val t = i?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE) ?: Int.MIN_VALUE
            // For example 315 becomes 31.5.
            batteryC = if (t != Int.MIN_VALUE) t / 10f else null   // 10分の1℃
        } catch (_: Throwable) {}
        // If the call fails, e.g. below API 29, the status falls back to THERMAL_STATUS_NONE.
        thermalStatus = runCatching { pm.currentThermalStatus }.getOrDefault(PowerManager.THERMAL_STATUS_NONE)
        // API30+: 将来の熱ヘッドルーム(1.0で熱スロットリング開始想定)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Below API 30 this is skipped and headroom keeps NaN.
            headroom = runCatching { pm.getThermalHeadroom(10) }.getOrDefault(Float.NaN)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_AMBIENT_TEMPERATURE) ambientC = event.values[0]
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Any status value outside these seven constants yields 不明.
     */
    fun statusLabel(): String = when (thermalStatus) {
        PowerManager.THERMAL_STATUS_NONE -> "正常"
        PowerManager.THERMAL_STATUS_LIGHT -> "軽度"
        PowerManager.THERMAL_STATUS_MODERATE -> "中程度"
        PowerManager.THERMAL_STATUS_SEVERE -> "高温"
        PowerManager.THERMAL_STATUS_CRITICAL -> "危険"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "緊急"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "停止寸前"
        else -> "不明"
    }

    /** 表示用1行サマリ */
    fun summary(): String {
        val b = batteryC?.let { "%.1f℃".format(Locale.JAPAN, it) } ?: "--"
        val a = when {
            ambientC != null -> "%.1f℃".format(Locale.JAPAN, ambientC)
            hasAmbientSensor -> "測定中"
            else -> "非搭載"
        }
        // 熱ヘッドルームは 1.0 で熱スロットリング突入スケール。%表示は最大 999%。
        val headroomStr = if (headroom.isNaN() || headroom < 0f) "" else {
            // For example 0.85 gives 85 and 12.0 gives 1200, capped to 999.
            val pct = (headroom * 100).toInt().coerceAtMost(999)
            "(負荷${pct}%)"
        }
        return "実測 電池${b} 気温${a} 発熱:${statusLabel()}$headroomStr"
    }

    /**
     * True for SEVERE and every higher level, since the status constants increase with severity.
     */
    val isHot: Boolean get() = thermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
}
