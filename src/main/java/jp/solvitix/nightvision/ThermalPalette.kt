/*
 * Names the thermal color palette choices, each with a display label.
 */
package jp.solvitix.nightvision

enum class ThermalPalette(val label: String) {
    IRONBOW("アイアン"),
    RAINBOW("レインボー"),
    WHITE_HOT("ホワイトホット"),
    BLACK_HOT("ブラックホット");
}
