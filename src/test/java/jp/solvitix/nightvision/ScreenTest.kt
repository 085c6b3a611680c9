/*
 * Inflates the main layout directly into a plain Activity with the app theme and checks the bound
 * ids and the nesting of the bars and the settings panel. It then removes the status view and
 * checks that binding fails with an exception naming the missing id.
 */
package jp.solvitix.nightvision

import android.app.Activity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import jp.solvitix.nightvision.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test
    fun inflatesEveryBoundViewAndNamesAMissingOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The theme is set before inflating, because inflation reads its attributes from the
        // activity's theme.
        activity.setTheme(R.style.Theme_NightVision)
        val b = ActivityMainBinding.inflate(activity.layoutInflater)
        assertEquals(R.id.root, b.root.id)
        assertEquals(R.id.nightView, b.nightView.id)
        assertEquals(5, b.bottomBar.childCount)
        assertTrue(b.btnCapture is MaterialButton && b.hud is TextView)
        assertEquals(b.settingsPanel, b.settingsScroll.getChildAt(0))

        (b.status.parent as FrameLayout).removeView(b.status)
        // Binding requires every view; with status gone it throws instead of returning a binding
        // with a null field.
        val e = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(b.root) }
        assertEquals("Missing required view with ID: jp.solvitix.nightvision:id/status", e.message)
    }
}
