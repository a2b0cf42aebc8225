/*
 * Keeps release APK records keyed by tag in the Room table release_apks, each with an optional
 * version and url. An insert adapter built in init binds the three columns for store, which
 * upserts inside a write transaction. fetch runs a read-only query for one tag and rebuilds a
 * ReleaseApk, returning null when there is no match. deleteAll empties the table in its own write
 * transaction, so a caller that wants a fresh set clears it first and then stores each record.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseApk

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL", "UNREACHABLE_CODE", "PARAMETER_NAME_CHANGED_ON_OVERRIDE")
public class ReleaseApkDao_Impl(
  __db: RoomDatabase,
) : ReleaseApkDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfReleaseApk: EntityInsertAdapter<ReleaseApk>
  init {
    this.__db = __db
    this.__insertAdapterOfReleaseApk = object : EntityInsertAdapter<ReleaseApk>() {
      // INSERT OR REPLACE means a record whose key matches an existing row replaces that row, so
      // repeated stores of one tag keep a single row.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `release_apks` (`tag`,`version`,`url`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReleaseApk) {
        val _tmpTag: String = entity.tag
        statement.bindText(1, _tmpTag)
        val _tmpVersion: String? = entity.version
        // Null version and url are bound as SQL NULL, and fetch maps NULL back to null for the
        // same columns.
        if (_tmpVersion == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpVersion)
        }
        val _tmpUrl: String? = entity.url
        if (_tmpUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpUrl)
        }
      }
    }
  }

  public override fun store(releaseApk: ReleaseApk?): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfReleaseApk.insert(_connection, releaseApk)
  }

  /**
   * A null tag binds NULL, which never equals anything in SQL, so that call returns null.
   */
  public override fun fetch(tag: String?): ReleaseApk? {
    val _sql: String = "SELECT * FROM release_apks WHERE tag=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (tag == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, tag)
        }
        // The lookup by name throws if a column is absent, before any row is read.
        val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _result: ReleaseApk?
        if (_stmt.step()) {
          val _tmpTag: String
          _tmpTag = _stmt.getText(_columnIndexOfTag)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          val _tmpUrl: String?
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          }
          _result = ReleaseApk(_tmpTag,_tmpVersion,_tmpUrl)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The DELETE has no WHERE clause, so one step inside the write transaction removes every row in
   * release_apks.
   */
  public override fun deleteAll(): Unit = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM release_apks")
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
