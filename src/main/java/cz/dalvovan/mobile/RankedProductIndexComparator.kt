/*
 * Orders indexed values by primary, breaking ties by ascending index so equal items keep their
 * input order.
 */
package cz.dalvovan.mobile

internal class RankedProductIndexComparator<T>(
    private val primary: Comparator<IndexedValue<T>>,
) : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int {
        val compared = primary.compare(a, b)
        return if (compared != 0) compared else compareValues(a.index, b.index)
    }
}
