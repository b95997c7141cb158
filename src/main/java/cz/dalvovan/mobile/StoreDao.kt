/*
 * Declares the Room queries over the local customers, documents, counters, outbox and drafts
 * tables, and Room generates their implementation. Plain inserts and updates keep Room's default
 * abort strategy, so inserting a row whose primary key already exists fails. Counter and draft
 * rows with a known key are replaced whole.
 */
package cz.dalvovan.mobile

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface StoreDao {
    @Insert suspend fun customer(value: LocalCustomer)
    @Insert suspend fun document(value: LocalDocument)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun counter(value: Counter)
    @Insert suspend fun operation(value: PendingOperation)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun draft(value: Draft)
    @Update suspend fun updateDocument(value: LocalDocument)
    @Update suspend fun updateOperation(value: PendingOperation)
    @Query("SELECT * FROM local_customers ORDER BY name,id") suspend fun customers(): List<LocalCustomer>
    @Query("SELECT * FROM local_documents WHERE id=?") suspend fun document(id: String): LocalDocument?
    @Query("SELECT * FROM local_documents ORDER BY createdAt DESC") suspend fun documents(): List<LocalDocument>
    /**
     * createdAt is compared as text, so since must use the same timestamp format as the stored
     * values for >= to pick the right rows.
     */
    @Query("SELECT * FROM local_documents WHERE kind='UC' AND createdAt>=? ORDER BY createdAt DESC") suspend fun receiptsSince(since: String): List<LocalDocument>
    @Query("SELECT * FROM local_documents WHERE kind='UC' ORDER BY createdAt DESC") suspend fun receipts(): List<LocalDocument>
    @Query("SELECT * FROM local_outbox ORDER BY operationId") suspend fun pending(): List<PendingOperation>
    /**
     * This query does not suspend: Room emits a new count whenever local_outbox changes, and the
     * count covers every row not yet ACKNOWLEDGED.
     */
    @Query("SELECT count(*) FROM local_outbox WHERE state!='ACKNOWLEDGED'") fun count(): Flow<Int>
    @Query("SELECT * FROM local_counters WHERE scope=?") suspend fun counter(scope: String): Counter?
    @Query("SELECT * FROM local_drafts WHERE kind=?") suspend fun draft(kind: String): Draft?
    @Query("DELETE FROM local_drafts WHERE kind=?") suspend fun deleteDraft(kind: String)
}
