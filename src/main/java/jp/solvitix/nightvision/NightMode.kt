/*
 * Defines five capture modes, each with its Japanese display label.
 */
package jp.solvitix.nightvision

/**
 * 撮影モード。label は表示名。
 */
enum class NightMode(val label: String) {
    GREEN("緑暗視"),
    MONO("白黒高感度"),
    THERMAL("サーモ"),
    RED("赤色"),
    COLOR("カラー強調");
}
