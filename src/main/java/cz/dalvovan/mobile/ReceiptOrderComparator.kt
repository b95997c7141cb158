package cz.dalvovan.mobile

internal class ReceiptOrderComparator(
    private val primary: Comparator<RemoteReceipt>,
) : Comparator<RemoteReceipt> {
    /**
     * Ties under primary are broken by number, highest first.
     */
    override fun compare(a: RemoteReceipt, b: RemoteReceipt): Int {
        val compared = primary.compare(a, b)
        return if (compared != 0) compared else compareValues(b.number, a.number)
    }
}
