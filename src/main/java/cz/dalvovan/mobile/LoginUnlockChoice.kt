/*
 * Process-wide mutable holder for the chosen unlock mode, null until assigned.
 */
package cz.dalvovan.mobile

internal object LoginUnlockChoice { var mode: String? = null }
