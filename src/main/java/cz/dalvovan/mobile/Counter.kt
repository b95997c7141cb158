package cz.dalvovan.mobile

/**
 * Data class: two counters are equal only when scope and next both match.
 */
data class Counter(val scope: String, val next: Long)
