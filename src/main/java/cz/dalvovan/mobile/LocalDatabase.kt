/*
 * Provides one process-wide Room database over five entity tables behind StoreDao, upgrading older
 * files to version 4 through chained migrations.
 */
package cz.dalvovan.mobile

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Counter::class, PendingOperation::class, Draft::class, LocalCustomer::class, LocalDocument::class], version = 4, exportSchema = false)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun store(): StoreDao
    companion object {
        val MIGRATION_1_2 = object : androidx.room.migration.Migration(1,2) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // The column names and NOT NULL flags must match LocalCustomer exactly, or Room's
                // schema check fails when the database opens.
                db.execSQL("CREATE TABLE IF NOT EXISTS local_customers (id TEXT NOT NULL, name TEXT NOT NULL, ico TEXT NOT NULL, dic TEXT NOT NULL, address TEXT NOT NULL, email TEXT NOT NULL, PRIMARY KEY(id))")
            }
        }
        val MIGRATION_2_3 = object : androidx.room.migration.Migration(2,3) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // The default gives rows that predate version 3 the same syncState as
                // LocalDocument's default.
                db.execSQL("ALTER TABLE local_documents ADD COLUMN syncState TEXT NOT NULL DEFAULT 'DEMO_LOCAL'")
            }
        }
        val MIGRATION_3_4 = object : androidx.room.migration.Migration(3,4) {
            override fun migrate(db: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Existing rows get an empty eetState, which matches the entity default.
                db.execSQL("ALTER TABLE local_documents ADD COLUMN eetState TEXT NOT NULL DEFAULT ''")
            }
        }
        @Volatile private var instance: LocalDatabase? = null
        /**
         * The volatile read skips the lock once the instance is set, and the second check inside
         * the lock stops racing threads from building two databases.
         */
        fun open(context: Context): LocalDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, LocalDatabase::class.java, "dalvovan-preview.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()
                .also { instance = it }
        }
    }
}
