/*
 * Room row for a locally cached customer, keyed by its string id.
 */
package cz.dalvovan.mobile

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_customers")
data class LocalCustomer(@PrimaryKey val id: String, val name: String, val ico: String, val dic: String, val address: String, val email: String)
