/*
 * Orders receipts newest first by the createdAt string, using date where createdAt is blank.
 */
package cz.dalvovan.mobile

import kotlin.comparisons.compareValues

private class ReceiptCreatedAtDescending : Comparator<RemoteReceipt> {
    override fun compare(a: RemoteReceipt, b: RemoteReceipt): Int = compareValues(
        b.createdAt.ifBlank { b.date },
        a.createdAt.ifBlank { a.date },
    )
}
