package jp.solvitix.nightvision

import android.util.Range

class RangeUpperDescendingComparator<T : Comparable<T>>(val previous : Comparator<Range<T>?>) : Comparator<Range<T>?> {
    override fun compare(a : Range<T>?, b : Range<T>?) : Int =
        previous.compare(a, b).takeIf { it != 0 } // 前のComparatorで比較して等しくなかったらその結果を採用。
            ?: compareValues(b!!.upper, a!!.upper)
        // a, b が null なら NPE になる。
}
