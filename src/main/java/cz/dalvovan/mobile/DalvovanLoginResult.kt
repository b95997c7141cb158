/*
 * Login outcome carrying a bootstrap string and an EET status that defaults to unavailable.
 */
package cz.dalvovan.mobile

data class DalvovanLoginResult(val bootstrap: String, val eet: EetStatus = EetStatus.unavailable())
