package jp.solvitix.nightvision

import android.util.Range

/**
 * Orders ranges by ascending lower bound. Equal lower bounds compare as 0.
 */
class RangeLowerComparator<T : Comparable<T>> : Comparator<Range<T>?> {
    override fun compare(a : Range<T>?, b : Range<T>?) : Int =
        compareValues(a!!.lower, b!!.lower)
        // a, b が null なら NPE になる。
}
