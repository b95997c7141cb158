/*
 * Immutable outcome of recording an expense, including whether it was repeated.
 */
package cz.dalvovan.mobile

data class DalvovanExpenseResult(val operationId: String, val expenseId: String, val total: Long, val repeated: Boolean)
