/*
 * Stores, deletes and reads rows of the score_logs table through a RoomDatabase, turning each row
 * into a ScoreLog built from six columns. Writes use two statement adapters that the constructor
 * builds once. Each read prepares its own SQL, binds its arguments in placeholder order, steps
 * through the rows and closes the statement in a finally block. Dates pass through
 * Converters.dateToTimestamp on the way in and Converters.fromTimestamp on the way out, so
 * timestamps are compared as integers. store, delete and the methods that call the parent's
 * implementations run in a writable transaction, while every SQL read runs read-only without one.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog
import de.dortevo.university.mobile.languageapplication.data.tools.Converters
import java.util.Date
import kotlin.reflect.KClass

/**
 * Implements the abstract ScoreLogDao against one RoomDatabase, which it keeps for its whole
 * lifetime and hands to every performBlocking call.
 */
public class ScoreLogDao_Impl public constructor(
  __db: RoomDatabase,
) : ScoreLogDao() {
  /**
   * Database whose connections every method borrows through performBlocking; it is set once in
   * init and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Insert-or-replace adapter that every store call shares; its SQL never changes, so one instance
   * is enough for all inserts.
   */
  private val __insertAdapterOfScoreLog: EntityInsertAdapter<ScoreLog>

  /**
   * Delete adapter that matches rows by id alone, so the other fields of the entity passed to
   * delete have no effect on which row is removed.
   */
  private val __deleteAdapterOfScoreLog: EntityDeleteOrUpdateAdapter<ScoreLog>
  /**
   * Both adapters are built here, before any method can run, so store and delete never see an
   * uninitialised adapter.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfScoreLog = object : EntityInsertAdapter<ScoreLog>() {
      // nullif(?, 0) binds an id of 0 as NULL and keeps any other id, so a ScoreLog with id 0 is
      // stored without an explicit key. OR REPLACE makes a row that clashes on a key or unique
      // constraint replace the old row instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `score_logs` (`id`,`user_id`,`content_unit_id`,`value`,`calculated`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ScoreLog) {
        // The id is bound as it stands; turning 0 into NULL is left to nullif in the SQL.
        statement.bindLong(1, entity.id)
        val _tmpUserId: String? = entity.userId
        // A null userId is bound as SQL NULL rather than as text, and the read queries that filter
        // with user_id=? can never match such a row later.
        if (_tmpUserId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpUserId)
        }
        statement.bindLong(3, entity.contentUnitId)
        statement.bindDouble(4, entity.value)
        // calculated is stored as an integer column; every read narrows it back to Int with toInt.
        statement.bindLong(5, entity.calculated.toLong())
        // A null updatedAt, or a null result from the converter, leaves updated_at NULL, which
        // keeps that row out of every date-range query in this class.
        val _tmp: Long? = Converters.dateToTimestamp(entity.updatedAt)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp)
        }
      }
    }
    this.__deleteAdapterOfScoreLog = object : EntityDeleteOrUpdateAdapter<ScoreLog>() {
      protected override fun createQuery(): String = "DELETE FROM `score_logs` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ScoreLog) {
        // Only the primary key is bound, matching the single placeholder in the DELETE.
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction (isReadOnly false, inTransaction
   * true), so a failed insert leaves nothing half-written.
   */
  public override fun store(scoreLog: ScoreLog): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfScoreLog.insert(_connection, scoreLog)
  }

  /**
   * Deletes by id inside a writable transaction; if no row has that id, nothing is deleted and
   * this code raises no error.
   */
  public override fun delete(scoreLog: ScoreLog): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfScoreLog.handle(_connection, scoreLog)
  }

  /**
   * Runs the parent's implementation inside one writable transaction, so whatever reads and writes
   * it makes happen as one unit.
   */
  public override fun fetchAllUniqueScoresByUserId(userId: String?): List<ScoreLog> = performBlocking(__db, false, true) { _ -> super@ScoreLogDao_Impl.fetchAllUniqueScoresByUserId(userId)
  }

  /**
   * Same transaction wrapping as the other parent-delegating methods; the date filtering itself
   * happens in the parent.
   */
  public override fun fetchAllUniqueScoresByUserIdAndDates(
    userId: String?,
    from: Date?,
    to: Date?,
  ): List<ScoreLog> = performBlocking(__db, false, true) { _ -> super@ScoreLogDao_Impl.fetchAllUniqueScoresByUserIdAndDates(userId, from, to)
  }

  /**
   * Wraps the parent's language-and-date variant in a writable transaction without changing its
   * arguments.
   */
  public override fun fetchAllUniqueScoresByUserIdLanguageAndDates(
    userId: String?,
    language: String?,
    from: Date?,
    to: Date?,
  ): List<ScoreLog> = performBlocking(__db, false, true) { _ -> super@ScoreLogDao_Impl.fetchAllUniqueScoresByUserIdLanguageAndDates(userId, language, from, to)
  }

  /**
   * Wraps the parent's date-list method in a writable transaction; the result is passed back
   * unchanged.
   */
  public override fun fetchAllUniqueScoreDatesByUserIdAndDates(
    userId: String?,
    from: Date?,
    to: Date?,
  ): List<Date> = performBlocking(__db, false, true) { _ -> super@ScoreLogDao_Impl.fetchAllUniqueScoreDatesByUserIdAndDates(userId, from, to)
  }

  /**
   * Runs the parent's storeSafe in a writable transaction, so any check it makes before storing
   * sees the same data it writes into.
   */
  public override fun storeSafe(scoreLog: ScoreLog): Unit = performBlocking(__db, false, true) { _ -> super@ScoreLogDao_Impl.storeSafe(scoreLog)
  }

  /**
   * Returns all rows for the user in no guaranteed order; a null userId returns an empty list
   * because user_id=NULL is never true in SQL.
   */
  public override fun fetchAllByUserId(userId: String?): List<ScoreLog> {
    val _sql: String = "SELECT * FROM score_logs WHERE user_id=?"
    // Reads use a read-only connection with no transaction (isReadOnly true, inTransaction false).
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // Column positions are looked up by name once, before the row loop; getColumnIndexOrThrow
        // throws if a name is missing, so these names must match the table's columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfContentUnitId: Int = getColumnIndexOrThrow(_stmt, "content_unit_id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfCalculated: Int = getColumnIndexOrThrow(_stmt, "calculated")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ScoreLog> = mutableListOf()
        // step returns false once the rows run out, so a user with no logs yields an empty list
        // rather than null.
        while (_stmt.step()) {
          val _item: ScoreLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          // user_id is nullable, so isNull is checked before getText to return null instead of a
          // text value.
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpContentUnitId: Long
          _tmpContentUnitId = _stmt.getLong(_columnIndexOfContentUnitId)
          val _tmpValue: Double
          _tmpValue = _stmt.getDouble(_columnIndexOfValue)
          val _tmpCalculated: Int
          // toInt keeps only the low 32 bits, so a stored value outside the Int range would come
          // back wrapped.
          _tmpCalculated = _stmt.getLong(_columnIndexOfCalculated).toInt()
          val _tmpUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          // updated_at goes through the same converter used when writing, so a NULL column reaches
          // fromTimestamp as null.
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
          _item = ScoreLog(_tmpId,_tmpUserId,_tmpContentUnitId,_tmpValue,_tmpCalculated,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, stepping or a getter
        // throws.
        _stmt.close()
      }
    }
  }

  public override fun fetchAllScoreLogsByUserId(userId: String?): List<ScoreLog> {
    // Newest rows come first; SQLite sorts NULL below every value, so rows with no updated_at come
    // last under DESC.
    val _sql: String = "SELECT * FROM score_logs WHERE user_id=? ORDER BY updated_at DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfContentUnitId: Int = getColumnIndexOrThrow(_stmt, "content_unit_id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfCalculated: Int = getColumnIndexOrThrow(_stmt, "calculated")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ScoreLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScoreLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpContentUnitId: Long
          _tmpContentUnitId = _stmt.getLong(_columnIndexOfContentUnitId)
          val _tmpValue: Double
          _tmpValue = _stmt.getDouble(_columnIndexOfValue)
          val _tmpCalculated: Int
          _tmpCalculated = _stmt.getLong(_columnIndexOfCalculated).toInt()
          val _tmpUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
          _item = ScoreLog(_tmpId,_tmpUserId,_tmpContentUnitId,_tmpValue,_tmpCalculated,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchAllScoreLogsByUserId(
    userId: String?,
    from: Date?,
    to: Date?,
  ): List<ScoreLog> {
    // Both bounds are inclusive: a row whose updated_at equals the converted to value is returned.
    // A null from or to binds NULL, and any comparison with NULL fails, so the list is then empty.
    val _sql: String = "SELECT * FROM score_logs WHERE user_id=? AND updated_at>=? AND updated_at<=? ORDER BY updated_at DESC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // Argument indexes must follow the order of the placeholders in the SQL: user, lower
        // bound, then upper bound.
        _argIndex = 2
        val _tmp: Long? = Converters.dateToTimestamp(from)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 3
        val _tmp_1: Long? = Converters.dateToTimestamp(to)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp_1)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfContentUnitId: Int = getColumnIndexOrThrow(_stmt, "content_unit_id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfCalculated: Int = getColumnIndexOrThrow(_stmt, "calculated")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ScoreLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScoreLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpContentUnitId: Long
          _tmpContentUnitId = _stmt.getLong(_columnIndexOfContentUnitId)
          val _tmpValue: Double
          _tmpValue = _stmt.getDouble(_columnIndexOfValue)
          val _tmpCalculated: Int
          _tmpCalculated = _stmt.getLong(_columnIndexOfCalculated).toInt()
          val _tmpUpdatedAt: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp_2)
          _item = ScoreLog(_tmpId,_tmpUserId,_tmpContentUnitId,_tmpValue,_tmpCalculated,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchAllScoreLogDatesByUserId(
    userId: String?,
    from: Date?,
    to: Date?,
  ): List<Date?> {
    // DISTINCT collapses equal timestamps, so three logs saved with the same updated_at produce
    // one date in the list, newest first.
    val _sql: String = "SELECT DISTINCT(updated_at) FROM score_logs WHERE user_id=? AND updated_at>=? AND updated_at<=? ORDER BY updated_at DESC"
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
        val _tmp: Long? = Converters.dateToTimestamp(from)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 3
        val _tmp_1: Long? = Converters.dateToTimestamp(to)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp_1)
        }
        // The element type is Date? because each value comes from fromTimestamp, whose result can
        // be null.
        val _result: MutableList<Date?> = mutableListOf()
        while (_stmt.step()) {
          val _item: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(0)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(0)
          }
          _item = Converters.fromTimestamp(_tmp_2)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchDistinctLanguages(userId: String?): List<String?> {
    // The LEFT JOIN chain keeps score logs whose content unit, chapter or subject has no match,
    // and those give a NULL language. With DISTINCT, all such rows add one null entry to the list.
    val _sql: String = "SELECT DISTINCT(subjects.language) FROM score_logs LEFT JOIN content_units ON content_units.id=score_logs.content_unit_id" +
            " LEFT JOIN chapters ON chapters.id=content_units.chapter_id LEFT JOIN subjects ON subjects.id=chapters.subject_id WHERE score_logs.user_id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        val _result: MutableList<String?> = mutableListOf()
        while (_stmt.step()) {
          val _item: String?
          if (_stmt.isNull(0)) {
            _item = null
          } else {
            _item = _stmt.getText(0)
          }
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchAllByUserIdLanguage(userId: String?, language: String?): List<ScoreLog> {
    // score_logs.* limits the result to the log columns, so id and the other names below refer to
    // the score_logs columns. The language test on the joined table drops rows whose join found no
    // subject, and a null language matches nothing.
    val _sql: String = "SELECT score_logs.* FROM score_logs LEFT JOIN content_units ON content_units.id=score_logs.content_unit_id" +
            " LEFT JOIN chapters ON chapters.id=content_units.chapter_id LEFT JOIN subjects ON subjects.id=chapters.subject_id WHERE score_logs.user_id=? AND subjects.language=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // language goes to the second placeholder, after the user id.
        _argIndex = 2
        if (language == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, language)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfContentUnitId: Int = getColumnIndexOrThrow(_stmt, "content_unit_id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfCalculated: Int = getColumnIndexOrThrow(_stmt, "calculated")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ScoreLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScoreLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpContentUnitId: Long
          _tmpContentUnitId = _stmt.getLong(_columnIndexOfContentUnitId)
          val _tmpValue: Double
          _tmpValue = _stmt.getDouble(_columnIndexOfValue)
          val _tmpCalculated: Int
          _tmpCalculated = _stmt.getLong(_columnIndexOfCalculated).toInt()
          val _tmpUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
          _item = ScoreLog(_tmpId,_tmpUserId,_tmpContentUnitId,_tmpValue,_tmpCalculated,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchAllByUserIdLanguageAndDate(
    userId: String?,
    language: String?,
    from: Date?,
    to: Date?,
  ): List<ScoreLog> {
    // BETWEEN includes both ends; if the converted from is greater than the converted to, no row
    // can satisfy it and the list is empty.
    val _sql: String = "SELECT score_logs.* FROM score_logs LEFT JOIN content_units ON content_units.id=score_logs.content_unit_id" +
            " LEFT JOIN chapters ON chapters.id=content_units.chapter_id LEFT JOIN subjects ON subjects.id=chapters.subject_id WHERE score_logs.user_id=? AND subjects.language=? AND score_logs.updated_at BETWEEN ? AND ?"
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
        if (language == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, language)
        }
        // The date bounds take placeholders 3 and 4 here, unlike the two-filter queries where they
        // are 2 and 3.
        _argIndex = 3
        val _tmp: Long? = Converters.dateToTimestamp(from)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        _argIndex = 4
        val _tmp_1: Long? = Converters.dateToTimestamp(to)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp_1)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfContentUnitId: Int = getColumnIndexOrThrow(_stmt, "content_unit_id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfCalculated: Int = getColumnIndexOrThrow(_stmt, "calculated")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<ScoreLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: ScoreLog
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpContentUnitId: Long
          _tmpContentUnitId = _stmt.getLong(_columnIndexOfContentUnitId)
          val _tmpValue: Double
          _tmpValue = _stmt.getDouble(_columnIndexOfValue)
          val _tmpCalculated: Int
          _tmpCalculated = _stmt.getLong(_columnIndexOfCalculated).toInt()
          val _tmpUpdatedAt: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp_2)
          _item = ScoreLog(_tmpId,_tmpUserId,_tmpContentUnitId,_tmpValue,_tmpCalculated,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchByUserIdAndContentUnitIdAndValue(
    userId: String?,
    contentUnitId: Long,
    value: Double,
  ): ScoreLog? {
    // value is compared for exact floating-point equality, so 0.1 + 0.2 would not match a stored
    // 0.3. With no ORDER BY, LIMIT 1 picks one of several matching rows in an order the SQL does
    // not fix.
    val _sql: String = "SELECT * FROM score_logs WHERE user_id=? AND content_unit_id=? AND value=? LIMIT 1"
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
        _stmt.bindLong(_argIndex, contentUnitId)
        _argIndex = 3
        _stmt.bindDouble(_argIndex, value)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfContentUnitId: Int = getColumnIndexOrThrow(_stmt, "content_unit_id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfCalculated: Int = getColumnIndexOrThrow(_stmt, "calculated")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // Stays null when no row matches, which is how callers can tell that no such log exists.
        val _result: ScoreLog?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String?
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          }
          val _tmpContentUnitId: Long
          _tmpContentUnitId = _stmt.getLong(_columnIndexOfContentUnitId)
          val _tmpValue: Double
          _tmpValue = _stmt.getDouble(_columnIndexOfValue)
          val _tmpCalculated: Int
          _tmpCalculated = _stmt.getLong(_columnIndexOfCalculated).toInt()
          val _tmpUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
          _result = ScoreLog(_tmpId,_tmpUserId,_tmpContentUnitId,_tmpValue,_tmpCalculated,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchCount(): Int {
    // COUNT(id) counts only rows whose id is not NULL and always yields one row, even for an empty
    // table.
    val _sql: String = "SELECT COUNT(id) FROM score_logs"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count comes back as a Long and is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun checkIfAlreadyExists(
    userId: String?,
    contentUnitId: Long,
    updatedAt: Date?,
  ): Boolean {
    // COUNT(id) > 0 yields 1 or 0, so the check needs no rows to be read. A null userId or
    // updatedAt makes its comparison NULL, so the result is false.
    val _sql: String = "SELECT COUNT(id) > 0 FROM score_logs WHERE user_id=? AND content_unit_id=? AND updated_at=?"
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
        _stmt.bindLong(_argIndex, contentUnitId)
        _argIndex = 3
        // The date is converted exactly as store converts it, so equal Date values produce equal
        // timestamps to compare.
        val _tmp: Long? = Converters.dateToTimestamp(updatedAt)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(0).toInt()
          // Any non-zero value counts as true; the SQL only produces 0 or 1.
          _result = _tmp_1 != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Holds no state; only exposes the converter list.
   */
  public companion object {
    /**
     * Returns an empty list, so no converter instances have to be supplied to the database for
     * this DAO; Converters is used through static-style calls instead.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
