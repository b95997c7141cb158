package cz.dalvovan.mobile

/** Spárovaná tiskárna (název a adresa). */
data class PairedPrinter(val name: String, val address: String)
