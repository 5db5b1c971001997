/*
 * Orders weekly rows by ascending weekIndex, for sorting or for sorted collections.
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.HgWeeklyRow

class HgWeeklyRowComparator : Comparator<HgWeeklyRow> {
    override fun compare(a: HgWeeklyRow, b: HgWeeklyRow): Int = compareValues(a.weekIndex, b.weekIndex)
}
