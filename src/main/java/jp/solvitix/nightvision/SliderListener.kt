/*
 * Adapts SeekBar callbacks: every progress change rewrites the value text through formatter, but
 * onChange runs only for user-initiated changes, so programmatic setProgress updates the label
 * without firing onChange.
 */
package jp.solvitix.nightvision

import android.widget.SeekBar
import android.widget.TextView

class SliderListener(
    private val valueView: TextView,
    private val formatter: (Int) -> String,
    private val onChange: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        valueView.text = formatter(progress)
        if (fromUser) onChange(progress)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
