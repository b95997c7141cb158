/*
 * Room entity holding the next value of a counter for each scope.
 */
package cz.dalvovan.mobile

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_counters")
data class Counter(@PrimaryKey val scope: String, val next: Long)
