/*
 * Connects the upload_ledger table to Room: it creates, drops and checks that one table, tracks
 * writes to it, and builds its DAO lazily. On open, Room either creates the tables for a new file
 * or runs the migrations from AppDatabase.build between onPreMigrate and onPostMigrate.
 * onValidateSchema then compares the live table with the expected columns, and onOpen starts
 * invalidation tracking so the Flow queries in UploadDao emit again after writes. The version 3
 * given to the delegate must match the last target version of those migrations.
 */
package pics.waypoint.companion.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first uploadDao() call and then reused, so every caller shares one DAO instance.
   */
  private val _uploadDao: Lazy<UploadDao> = lazy {
    UploadDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first hash string is also the value createAllTables writes into room_master_table. The
    // two copies must stay identical.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "4bee9603252775c8c23fe5a73102970c", "04f7bcc010dc54977bf7fc192fff7e6f") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite key (mediaId, vacationSlug) and the 'auto' default must match what
        // MIGRATION_2_3 builds, or upgraded and new installs would fail validation differently.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `upload_ledger` (`mediaId` INTEGER NOT NULL, `contentUri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `vacationSlug` TEXT NOT NULL, `dateAddedSec` INTEGER NOT NULL, `status` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `updatedAtMs` INTEGER NOT NULL, `source` TEXT NOT NULL DEFAULT 'auto', PRIMARY KEY(`mediaId`, `vacationSlug`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one identity row, which later opens read
        // back and compare.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4bee9603252775c8c23fe5a73102970c')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `upload_ledger`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Runs before any migration SQL, so the table-recreate in MIGRATION_2_3 runs with no sync
        // triggers in place.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUploadLedger: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, notNull, primary-key position and default. Only mediaId
        // (1) and vacationSlug (2) have nonzero positions, and that order must match the PRIMARY
        // KEY clause.
        _columnsUploadLedger.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadLedger.put("contentUri", TableInfo.Column("contentUri", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadLedger.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadLedger.put("vacationSlug", TableInfo.Column("vacationSlug", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadLedger.put("dateAddedSec", TableInfo.Column("dateAddedSec", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadLedger.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadLedger.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadLedger.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUploadLedger.put("updatedAtMs", TableInfo.Column("updatedAtMs", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as the literal text 'auto', quotes included, so the DEFAULT
        // clause in both migrations must spell it the same way.
        _columnsUploadLedger.put("source", TableInfo.Column("source", "TEXT", true, 0, "'auto'",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUploadLedger: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUploadLedger: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUploadLedger: TableInfo = TableInfo("upload_ledger", _columnsUploadLedger,
            _foreignKeysUploadLedger, _indicesUploadLedger)
        val _existingUploadLedger: TableInfo = read(connection, "upload_ledger")
        // A false result makes Room fail the open. The message prints the expected and found table
        // descriptions side by side.
        if (!_infoUploadLedger.equals(_existingUploadLedger)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |upload_ledger(pics.waypoint.companion.data.db.UploadItem).
              | Expected:
              |""".trimMargin() + _infoUploadLedger + """
              |
              | Found:
              |""".trimMargin() + _existingUploadLedger)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // With no shadow tables or views, any write to upload_ledger notifies every observer.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "upload_ledger")
  }

  public override fun clearAllTables() {
    // The false says there are no foreign keys to handle, which holds because the foreign-key set
    // at validation is empty.
    super.performClear(false, "upload_ledger")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Room checks that the converters listed by UploadDao_Impl have been supplied before the DAO
    // is used.
    _typeConvertersMap.put(UploadDao::class, UploadDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun uploadDao(): UploadDao = _uploadDao.value
}
