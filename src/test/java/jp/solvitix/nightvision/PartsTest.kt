/*
 * Tests three helpers on their own. The first checks DeviceThermal's summary text and hot flag
 * across battery, ambient sensor, thermal status and headroom inputs. The second checks that
 * SliderListener labels every progress change but reports only user changes, and the third checks
 * the ordering that the Range comparators give fps ranges.
 */
package jp.solvitix.nightvision

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.PowerManager
import android.util.Range
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun deviceThermalSummaryAndHot() {
        // With no battery broadcast and no ambient temperature sensor, the battery shows "--" and
        // the air reading is reported as not present.
        assertEquals("実測 電池-- 気温非搭載 発熱:正常", DeviceThermal(app).apply { start() }.summary())

        val sm = app.getSystemService(SensorManager::class.java)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE)
        shadowOf(sm).addSensor(sensor)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
        val t = DeviceThermal(app).apply { start() }
        // The battery extra is in tenths, so 315 is 31.5℃; the sensor exists but has sent no value
        // yet, hence 測定中.
        assertEquals("実測 電池31.5℃ 気温測定中 発熱:正常", t.summary())
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(24.5f)).build())
        assertEquals("実測 電池31.5℃ 気温24.5℃ 発熱:正常", t.summary())

        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Statuses 0 to 6 each map to one label, and isHot turns true from status 3 upward.
        listOf("正常", "軽度", "中程度", "高温", "危険", "緊急", "停止寸前").forEachIndexed { s, label ->
            power.setCurrentThermalStatus(s)
            t.poll()
            assertEquals(label, t.statusLabel())
            assertEquals(s >= 3, t.isHot)
        }

        // No ShadowPowerManager.setThermalHeadroom in 4.18.1: set the polled field.
        val headroom = DeviceThermal::class.java.getDeclaredField("headroom").apply { isAccessible = true }
        // 0.85 is shown as 85%, 12.3 is capped at 999%, and a negative or NaN headroom drops the
        // suffix.
        mapOf(0.85f to "(負荷85%)", 12.3f to "(負荷999%)", -0.5f to "", Float.NaN to "").forEach { (v, s) ->
            headroom.setFloat(t, v)
            assertEquals("実測 電池31.5℃ 気温24.5℃ 発熱:停止寸前$s", t.summary())
        }
    }

    @Test
    fun sliderLabelsEveryChangeButReportsOnlyUserChanges() {
        val label = TextView(app)
        val seen = mutableListOf<Int>()
        val l = SliderListener(label, { "x$it" }, { seen += it })
        val bar = SeekBar(app)
        l.onProgressChanged(bar, 3, false)
        l.onProgressChanged(bar, 7, true)
        l.onProgressChanged(bar, 5, false)
        // The label ends on the last value, 5, while only the user change, 7, reached the
        // callback.
        assertEquals("x5" to listOf(7), label.text.toString() to seen)
    }

    @Test
    fun rangesSortByLowerThenUpperDescending() {
        val c = RangeUpperDescendingComparator(RangeLowerComparator<Int>())
        val sorted = listOf(Range(15, 24), Range(30, 30), Range(7, 30), Range(15, 30), Range(15, 15)).sortedWith(c)
        // Lower bounds ascend, and ranges with equal lower bounds come with the higher upper bound
        // first.
        assertEquals(listOf(Range(7, 30), Range(15, 30), Range(15, 24), Range(15, 15), Range(30, 30)), sorted)
    }
}
