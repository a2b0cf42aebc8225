/*
 * Stores release notes, one row per version and page, and reads them back for display. The insert
 * adapter maps each ReleaseNote field to a column, going through Converters for the valid_until
 * date and storing read as 0 or 1. The three queries decode rows by the same rules in reverse.
 * fetchByVersionAndPage returns one page, while fetchAllUnread and fetchAll return the notes whose
 * valid_until lies after a given date, sorted by version and then page. markRead sets read to 1
 * for every page of one version. Writes run in a transaction, and reads are read-only and
 * untransacted.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote
import de.dortevo.university.mobile.languageapplication.data.tools.Converters

import java.util.Date

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL", "UNREACHABLE_CODE", "PARAMETER_NAME_CHANGED_ON_OVERRIDE")
public class ReleaseNotesDao_Impl(
  __db: RoomDatabase,
) : ReleaseNotesDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfReleaseNote: EntityInsertAdapter<ReleaseNote>
  init {
    this.__db = __db
    this.__insertAdapterOfReleaseNote = object : EntityInsertAdapter<ReleaseNote>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, which lets SQLite assign a fresh key when id
      // is an integer primary key. Any other id is kept, and OR REPLACE then overwrites the row
      // that has that id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `release_notes` (`id`,`version`,`page`,`valid_until`,`title`,`description`,`image_resource`,`read`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReleaseNote) {
        statement.bindLong(1, entity.id)
        val _tmpVersion: String? = entity.version
        if (_tmpVersion == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpVersion)
        }
        // page is a non-null Int widened to Long, so it needs no NULL branch.
        statement.bindLong(3, entity.page.toLong())
        // The Date goes through Converters to a Long, and a null result from the converter is
        // stored as SQL NULL.
        val _tmp: Long? = Converters.dateToTimestamp(entity.validUntil)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmp)
        }
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTitle)
        }
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDescription)
        }
        val _tmpImageResource: String? = entity.imageResource
        if (_tmpImageResource == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpImageResource)
        }
        // SQLite has no boolean type, so read is stored as 1 for true and 0 for false. This
        // matches the read=0 filter and the read=1 update further down.
        val _tmp_1: Int = if (entity.read) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
      }
    }
  }

  public override fun store(releaseNote: ReleaseNote?): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfReleaseNote.insert(_connection, releaseNote)
  }

  /**
   * Both version and page must match. A null version binds NULL, which is never equal in SQL, so
   * that call returns null.
   */
  public override fun fetchByVersionAndPage(version: String?, page: Int): ReleaseNote? {
    val _sql: String = "SELECT * FROM release_notes WHERE version=? AND page=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (version == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, version)
        }
        // page always fills the second placeholder regardless of the version branch above.
        _argIndex = 2
        _stmt.bindLong(_argIndex, page.toLong())
        // Every column index is looked up by name before stepping, and the lookup throws if the
        // query result lacks the column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "valid_until")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfImageResource: Int = getColumnIndexOrThrow(_stmt, "image_resource")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _result: ReleaseNote?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          val _tmpPage: Int
          // page is read as a Long and narrowed with toInt, which keeps only the low 32 bits of a
          // value outside the Int range.
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpValidUntil: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfValidUntil)
          }
          _tmpValidUntil = Converters.fromTimestamp(_tmp)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpImageResource: String?
          if (_stmt.isNull(_columnIndexOfImageResource)) {
            _tmpImageResource = null
          } else {
            _tmpImageResource = _stmt.getText(_columnIndexOfImageResource)
          }
          val _tmpRead: Boolean
          val _tmp_1: Int
          // Any nonzero stored value counts as read, not only 1.
          _tmp_1 = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp_1 != 0
          _result = ReleaseNote(_tmpId,_tmpVersion,_tmpPage,_tmpValidUntil,_tmpTitle,_tmpDescription,_tmpImageResource,_tmpRead)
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
   * Returns notes with read=0 whose valid_until is strictly greater than the converted date. If
   * the converter yields 1000, a row stored with 1000 is excluded and one with 1001 is included.
   * Rows with a NULL valid_until never pass the filter. A null converted date binds NULL, so the
   * comparison is never true and the list is empty.
   */
  public override fun fetchAllUnread(validUntil: Date?): List<ReleaseNote> {
    // Sorting by version and then page keeps each version's pages together and in page order.
    val _sql: String = "SELECT * FROM release_notes WHERE read=0 AND valid_until>? ORDER BY version ASC, page ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Long? = Converters.dateToTimestamp(validUntil)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "valid_until")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfImageResource: Int = getColumnIndexOrThrow(_stmt, "image_resource")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        // When nothing matches, the caller gets this empty list rather than null.
        val _result: MutableList<ReleaseNote> = mutableListOf()
        // Each step advances one row, and the loop ends when step returns false after the last
        // row.
        while (_stmt.step()) {
          val _item: ReleaseNote
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpValidUntil: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfValidUntil)
          }
          _tmpValidUntil = Converters.fromTimestamp(_tmp_1)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpImageResource: String?
          if (_stmt.isNull(_columnIndexOfImageResource)) {
            _tmpImageResource = null
          } else {
            _tmpImageResource = _stmt.getText(_columnIndexOfImageResource)
          }
          val _tmpRead: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp_2 != 0
          _item = ReleaseNote(_tmpId,_tmpVersion,_tmpPage,_tmpValidUntil,_tmpTitle,_tmpDescription,_tmpImageResource,_tmpRead)
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same strict valid_until filter as fetchAllUnread but keeps read notes too. Where
   * version and page tie, read ASC places unread (0) ahead of read (1).
   */
  public override fun fetchAll(validUntil: Date?): List<ReleaseNote> {
    val _sql: String = "SELECT * FROM release_notes WHERE valid_until>? ORDER BY version ASC, page ASC, read ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Long? = Converters.dateToTimestamp(validUntil)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfPage: Int = getColumnIndexOrThrow(_stmt, "page")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "valid_until")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfImageResource: Int = getColumnIndexOrThrow(_stmt, "image_resource")
        val _columnIndexOfRead: Int = getColumnIndexOrThrow(_stmt, "read")
        val _result: MutableList<ReleaseNote> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReleaseNote
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          val _tmpPage: Int
          _tmpPage = _stmt.getLong(_columnIndexOfPage).toInt()
          val _tmpValidUntil: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfValidUntil)
          }
          _tmpValidUntil = Converters.fromTimestamp(_tmp_1)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpImageResource: String?
          if (_stmt.isNull(_columnIndexOfImageResource)) {
            _tmpImageResource = null
          } else {
            _tmpImageResource = _stmt.getText(_columnIndexOfImageResource)
          }
          val _tmpRead: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRead).toInt()
          _tmpRead = _tmp_2 != 0
          _item = ReleaseNote(_tmpId,_tmpVersion,_tmpPage,_tmpValidUntil,_tmpTitle,_tmpDescription,_tmpImageResource,_tmpRead)
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A single UPDATE inside a write transaction marks every page of the version as read, so
   * fetchAllUnread skips them afterwards. A null version binds NULL and updates no rows.
   */
  public override fun markRead(version: String?): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "UPDATE release_notes SET read=1 WHERE version=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (version == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, version)
      }
      // One step executes the UPDATE, which returns no rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The list is empty because Converters is called here through its type name and needs no
   * instance.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
