/*
 * Sorts dynamic pointers from smallest to largest sort_order, using compareValues on the
 * sort_order of the two pointers.
 */
package com.velbelix.veltario.shared.ui.salesvisit

import com.velbelix.veltario.shared.network.DynamicPointerDto

/**
 * Orders dynamic pointers by ascending sort order.
 */
internal class SalesVisitSortOrderComparator : Comparator<DynamicPointerDto> {
    override fun compare(a: DynamicPointerDto, b: DynamicPointerDto): Int {
        return compareValues(a.sort_order, b.sort_order)
    }
}
