package pics.waypoint.companion.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room's DAO implementation for [UploadDao], written by hand in the form Room's Kotlin code
 * generator gives (this build runs no annotation processor).
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class UploadDao_Impl(
  __db: RoomDatabase,
) : UploadDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUploadItem: EntityInsertAdapter<UploadItem>

  private val __insertAdapterOfUploadItem_1: EntityInsertAdapter<UploadItem>
  init {
    this.__db = __db
    this.__insertAdapterOfUploadItem = object : EntityInsertAdapter<UploadItem>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `upload_ledger` (`mediaId`,`contentUri`,`displayName`,`vacationSlug`,`dateAddedSec`,`status`,`attempts`,`lastError`,`updatedAtMs`,`source`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UploadItem) {
        bindUploadItem(statement, entity)
      }
    }
    this.__insertAdapterOfUploadItem_1 = object : EntityInsertAdapter<UploadItem>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `upload_ledger` (`mediaId`,`contentUri`,`displayName`,`vacationSlug`,`dateAddedSec`,`status`,`attempts`,`lastError`,`updatedAtMs`,`source`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UploadItem) {
        bindUploadItem(statement, entity)
      }
    }
  }

  private fun bindUploadItem(statement: SQLiteStatement, entity: UploadItem) {
    statement.bindLong(1, entity.mediaId)
    statement.bindText(2, entity.contentUri)
    statement.bindText(3, entity.displayName)
    statement.bindText(4, entity.vacationSlug)
    statement.bindLong(5, entity.dateAddedSec)
    statement.bindText(6, entity.status)
    statement.bindLong(7, entity.attempts.toLong())
    val _tmpLastError: String? = entity.lastError
    if (_tmpLastError == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpLastError)
    }
    statement.bindLong(9, entity.updatedAtMs)
    statement.bindText(10, entity.source)
  }

  public override suspend fun insertIfNew(item: UploadItem): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfUploadItem.insertAndReturnId(_connection, item)
    _result
  }

  public override suspend fun upsert(item: UploadItem): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfUploadItem_1.insert(_connection, item)
  }

  public override suspend fun pending(): List<UploadItem> {
    val _sql: String =
        "SELECT * FROM upload_ledger WHERE status IN ('pending','failed','uploading') ORDER BY dateAddedSec ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readUploadItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun itemsFor(slug: String, ids: List<Long>): List<UploadItem> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM upload_ledger WHERE vacationSlug = ? AND mediaId IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slug)
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        readUploadItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(
    id: Long,
    slug: String,
    status: String,
    attempts: Int,
    err: String?,
    ts: Long,
  ) {
    val _sql: String =
        "UPDATE upload_ledger SET status = ?, attempts = ?, lastError = ?, updatedAtMs = ? WHERE mediaId = ? AND vacationSlug = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, status)
        _stmt.bindLong(2, attempts.toLong())
        if (err == null) {
          _stmt.bindNull(3)
        } else {
          _stmt.bindText(3, err)
        }
        _stmt.bindLong(4, ts)
        _stmt.bindLong(5, id)
        _stmt.bindText(6, slug)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun exists(id: Long, slug: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM upload_ledger WHERE mediaId = ? AND vacationSlug = ? AND status = 'uploaded')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.bindText(2, slug)
        _stmt.step() && _stmt.getLong(0).toInt() != 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latestUploadedAtForSlug(slug: String): Long? {
    val _sql: String =
        "SELECT MAX(updatedAtMs) FROM upload_ledger WHERE vacationSlug = ? AND status = 'uploaded'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, slug)
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun countByStatusFlow(status: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM upload_ledger WHERE status = ?"
    return createFlow(__db, false, arrayOf("upload_ledger")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, status)
        readCount(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun uploadedCountForSlugFlow(slug: String): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM upload_ledger WHERE vacationSlug = ? AND status = 'uploaded'"
    return createFlow(__db, false, arrayOf("upload_ledger")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, slug)
        readCount(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun recentFlow(): Flow<List<UploadItem>> {
    val _sql: String = "SELECT * FROM upload_ledger ORDER BY updatedAtMs DESC LIMIT 50"
    return createFlow(__db, false, arrayOf("upload_ledger")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readUploadItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun activeManualForSlugFlow(slug: String): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM upload_ledger WHERE vacationSlug = ? AND source = 'manual'"
    return createFlow(__db, false, arrayOf("upload_ledger")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, slug)
        readCount(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  private fun readCount(_stmt: SQLiteStatement): Int = if (_stmt.step()) _stmt.getLong(0).toInt() else 0

  private fun readUploadItems(_stmt: SQLiteStatement): List<UploadItem> {
    val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
    val _columnIndexOfContentUri: Int = getColumnIndexOrThrow(_stmt, "contentUri")
    val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
    val _columnIndexOfVacationSlug: Int = getColumnIndexOrThrow(_stmt, "vacationSlug")
    val _columnIndexOfDateAddedSec: Int = getColumnIndexOrThrow(_stmt, "dateAddedSec")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtMs")
    val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
    val _result: MutableList<UploadItem> = mutableListOf()
    while (_stmt.step()) {
      val _item: UploadItem = UploadItem(
        _stmt.getLong(_columnIndexOfMediaId),
        _stmt.getText(_columnIndexOfContentUri),
        _stmt.getText(_columnIndexOfDisplayName),
        _stmt.getText(_columnIndexOfVacationSlug),
        _stmt.getLong(_columnIndexOfDateAddedSec),
        _stmt.getText(_columnIndexOfStatus),
        _stmt.getLong(_columnIndexOfAttempts).toInt(),
        if (_stmt.isNull(_columnIndexOfLastError)) null else _stmt.getText(_columnIndexOfLastError),
        _stmt.getLong(_columnIndexOfUpdatedAtMs),
        _stmt.getText(_columnIndexOfSource),
      )
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
