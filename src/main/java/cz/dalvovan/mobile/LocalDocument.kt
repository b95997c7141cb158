/*
 * Locally stored document row whose syncState and eetState defaults match the values the
 * migrations give existing rows.
 */
package cz.dalvovan.mobile

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_documents")
data class LocalDocument(@PrimaryKey val id: String, val number: String, val kind: String, val payload: String, val total: Long, val createdAt: String, val syncState: String = "DEMO_LOCAL", val eetState: String = "")
