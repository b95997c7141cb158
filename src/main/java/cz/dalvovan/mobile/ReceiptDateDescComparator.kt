/*
 * Sorts receipts descending by createdAt, using date when it is blank; values compare as plain
 * strings.
 */
package cz.dalvovan.mobile

internal class ReceiptDateDescComparator : Comparator<RemoteReceipt> {
    override fun compare(a: RemoteReceipt, b: RemoteReceipt): Int =
        compareValues(b.createdAt.ifBlank { b.date }, a.createdAt.ifBlank { a.date })
}
