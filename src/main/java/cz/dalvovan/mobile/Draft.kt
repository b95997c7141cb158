/*
 * Room row for a locally saved draft, one row per kind.
 */
package cz.dalvovan.mobile

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_drafts")
data class Draft(
    @PrimaryKey val kind: String,
    val payload: String,
    val updatedAt: String,
)
