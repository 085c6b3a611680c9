package jp.solvitix.nightvision

/**
 * Per-frame relative luminance measurements (NOT real temperature). Levels are
 * 0–255; positions are frame bitmap pixels so the overlay can map them through
 * the draw matrix.
 */
data class ThermalStats(
    val minLevel: Int,
    val maxLevel: Int,
    val centerLevel: Int,
    val minX: Int,
    val minY: Int,
    val maxX: Int,
    val maxY: Int,
    val width: Int,
    val height: Int,
    val hotRatio: Float
)
