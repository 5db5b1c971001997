/*
 * Orders trend points by their day, earliest first; points on the same day compare as equal.
 */
package com.jalbedor.app.ui

class TrendPointDayComparator : Comparator<TrendPoint> {
    override fun compare(a: TrendPoint, b: TrendPoint): Int = compareValues(a.day, b.day)
}
