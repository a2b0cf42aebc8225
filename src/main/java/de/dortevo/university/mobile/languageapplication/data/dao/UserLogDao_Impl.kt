/*
 * Records and queries per-user log entries in user_logs, each with an id, a user id, an optional
 * event and note, and an optional update time. The insert adapter built in the constructor drives
 * store inside a writable transaction. The three fetches run read-only and each repeats the same
 * row mapping inline: read id and user_id directly, test event, note and updated_at for NULL, and
 * turn the stored number back into a Date. Dates cross the database only as numbers, produced by
 * Converters.dateToTimestamp on the way in and read back by Converters.fromTimestamp on the way
 * out.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog
import de.dortevo.university.mobile.languageapplication.data.tools.Converters
import java.util.Date
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
class UserLogDao_Impl(
  __db: RoomDatabase,
) : UserLogDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUserLog: EntityInsertAdapter<UserLog>
  init {
    this.__db = __db
    this.__insertAdapterOfUserLog = object : EntityInsertAdapter<UserLog>() {
      // nullif(?, 0) binds an id of 0 as NULL and leaves the id to the database, while any other
      // id is written as given; with OR REPLACE, storing id 7 when row 7 exists overwrites it.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_logs` (`id`,`user_id`,`event`,`note`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserLog) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.userId)
        // An absent event, note or time is bound with bindNull, because the text and long binders
        // take non-null values.
        val _tmpEvent: String? = entity.event
        if (_tmpEvent == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpEvent)
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNote)
        }
        // updatedAt goes through Converters before binding, and a null result stores NULL in
        // updated_at.
        val _tmp: Long? = Converters.dateToTimestamp(entity.updatedAt)
        if (_tmp == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmp)
        }
      }
    }
  }

  /**
   * Returns the rowid SQLite reports for the inserted row.
   */
  public override fun store(userLog: UserLog): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfUserLog.insertAndReturnId(_connection, userLog)
    _result
  }

  public override fun fetchByUser(userId: String?): List<UserLog> {
    val _sql: String = "SELECT * FROM user_logs WHERE user_id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null userId is compared as user_id=NULL, which is never true in SQL, so the list comes
        // back empty.
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // Indices are found by name once, before stepping, and every row then reads by index; any
        // missing column throws before rows are mapped.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfEvent: Int = getColumnIndexOrThrow(_stmt, "event")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<UserLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          // Nullable columns are checked with isNull first, so a stored NULL becomes a Kotlin null
          // instead of passing through getText or getLong, whose results are non-null.
          val _tmpEvent: String?
          if (_stmt.isNull(_columnIndexOfEvent)) {
            _tmpEvent = null
          } else {
            _tmpEvent = _stmt.getText(_columnIndexOfEvent)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          // A NULL updated_at reaches Converters.fromTimestamp as null; any other value is handed
          // over as the stored number.
          val _tmpUpdatedAt_1: Date? = Converters.fromTimestamp(_tmpUpdatedAt)
          _item = UserLog(_tmpId,_tmpUserId,_tmpEvent,_tmpNote,_tmpUpdatedAt_1)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every log of the user with exactly that event, in whatever order SQLite yields them,
   * since there is no ORDER BY.
   */
  public override fun fetchByUserAndEvent(userId: String?, event: String?): List<UserLog> {
    val _sql: String = "SELECT * FROM user_logs WHERE user_id=? and event=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        _argIndex = 2
        // Both arguments are compared with =, so a null event matches no row, not even rows whose
        // event is NULL; the same holds for userId.
        if (event == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, event)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfEvent: Int = getColumnIndexOrThrow(_stmt, "event")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<UserLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpEvent: String?
          if (_stmt.isNull(_columnIndexOfEvent)) {
            _tmpEvent = null
          } else {
            _tmpEvent = _stmt.getText(_columnIndexOfEvent)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmpUpdatedAt_1: Date? = Converters.fromTimestamp(_tmpUpdatedAt)
          _item = UserLog(_tmpId,_tmpUserId,_tmpEvent,_tmpNote,_tmpUpdatedAt_1)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchOnlyByUserAndEvent(userId: String?, event: String?): UserLog? {
    // LIMIT 1 with no ORDER BY returns an unspecified one of the matching rows, and the single
    // step below yields null when none match.
    val _sql: String = "SELECT * FROM user_logs WHERE user_id=? and event=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        _argIndex = 2
        if (event == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, event)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfEvent: Int = getColumnIndexOrThrow(_stmt, "event")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: UserLog?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpEvent: String?
          if (_stmt.isNull(_columnIndexOfEvent)) {
            _tmpEvent = null
          } else {
            _tmpEvent = _stmt.getText(_columnIndexOfEvent)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpUpdatedAt: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmpUpdatedAt = null
          } else {
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmpUpdatedAt_1: Date? = Converters.fromTimestamp(_tmpUpdatedAt)
          // This mapping matches the two list queries field for field, so a change to UserLog's
          // columns must be made in all three places.
          _result = UserLog(_tmpId,_tmpUserId,_tmpEvent,_tmpNote,_tmpUpdatedAt_1)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs writable inside a transaction; a single step executes the DELETE, the count of removed
   * rows is not returned, and a null argument removes nothing.
   */
  public override fun deleteByUserIdAndEvent(userId: String?, event: String?): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM user_logs WHERE user_id=? AND event=?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          bindNull(_argIndex)
        } else {
          bindText(_argIndex, userId)
        }
        _argIndex = 2
        if (event == null) {
          bindNull(_argIndex)
        } else {
          bindText(_argIndex, event)
        }
        step()
      } finally {
        close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
