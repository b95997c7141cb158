/*
 * Uses the primary comparator and, only on a tie, orders by number descending, so larger numbers
 * come first.
 */
package cz.dalvovan.mobile

import kotlin.comparisons.compareValues

private class ReceiptNumberThenDescending(private val primary: Comparator<RemoteReceipt>) : Comparator<RemoteReceipt> {
    override fun compare(a: RemoteReceipt, b: RemoteReceipt): Int {
        val compared = primary.compare(a, b)
        return if (compared != 0) compared else compareValues(b.number, a.number)
    }
}
