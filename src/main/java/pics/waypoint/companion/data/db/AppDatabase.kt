package pics.waypoint.companion.data.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room database for the upload ledger at schema version 3. Older files reach it only through the
 * migrations registered in build.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun uploadDao(): UploadDao

    companion object {
        // v1 → v2: add `source` column. Existing rows backfill with
        // source='auto' via the column default.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // Runs only on version 1 files. Fresh installs get the column from the create
            // statement used for new databases.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE upload_ledger ADD COLUMN source TEXT NOT NULL DEFAULT 'auto'")
            }
        }

        // v2 → v3: PK (mediaId, vacationSlug) — the same media ID can have
        // one ledger row per vacation. SQLite can't alter a primary key in
        // place, so this is the standard table-recreate dance: create _v3
        // with the new PK, copy rows across, drop old, rename.
        // The copy has no column list, so the column order must match v2's
        // exactly (mediaId, contentUri, displayName, vacationSlug,
        // dateAddedSec, status, attempts, lastError, updatedAtMs, source).
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE upload_ledger_v3 (" +
                        "`mediaId` INTEGER NOT NULL, " +
                        "`contentUri` TEXT NOT NULL, " +
                        "`displayName` TEXT NOT NULL, " +
                        "`vacationSlug` TEXT NOT NULL, " +
                        "`dateAddedSec` INTEGER NOT NULL, " +
                        "`status` TEXT NOT NULL, " +
                        "`attempts` INTEGER NOT NULL, " +
                        "`lastError` TEXT, " +
                        "`updatedAtMs` INTEGER NOT NULL, " +
                        "`source` TEXT NOT NULL DEFAULT 'auto', " +
                        "PRIMARY KEY(`mediaId`, `vacationSlug`))",
                )
                // Runs before the drop so every v2 row exists in the new table before the old one
                // disappears.
                db.execSQL(
                    "INSERT INTO upload_ledger_v3 " +
                        "SELECT mediaId, contentUri, displayName, vacationSlug, dateAddedSec, " +
                        "status, attempts, lastError, updatedAtMs, source FROM upload_ledger",
                )
                // The old table must go first, because the rename target name is taken until it
                // does.
                db.execSQL("DROP TABLE upload_ledger")
                db.execSQL("ALTER TABLE upload_ledger_v3 RENAME TO upload_ledger")
            }
        }

        /**
         * Files at version 1 run 1→2 and then 2→3. A version with no registered path makes Room
         * fail on open rather than recreate the file, since no destructive fallback is set.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "waypoint-ledger.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .build()
    }
}
