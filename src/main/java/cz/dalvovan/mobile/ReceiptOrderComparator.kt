package cz.dalvovan.mobile

internal class ReceiptOrderComparator(
    private val thenBy: Comparator<RemoteReceipt>,
) : Comparator<RemoteReceipt> {
    /**
     * Ties under thenBy are broken by number, highest first.
     */
    override fun compare(a: RemoteReceipt, b: RemoteReceipt): Int {
        val compared = thenBy.compare(a, b)
        return if (compared != 0) compared else compareValues(b.number, a.number)
    }
}
