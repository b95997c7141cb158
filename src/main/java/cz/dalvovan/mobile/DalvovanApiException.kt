/*
 * Signals a failed API call; retryable is false unless the thrower sets it.
 */
package cz.dalvovan.mobile

class DalvovanApiException(message: String, val retryable: Boolean = false) : Exception(message)
