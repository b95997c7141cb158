/*
 * Holds whether the job list is enabled, with its jobs.
 */
package cz.dalvovan.mobile

data class JobList(val enabled: Boolean, val rows: List<FieldJob>)
