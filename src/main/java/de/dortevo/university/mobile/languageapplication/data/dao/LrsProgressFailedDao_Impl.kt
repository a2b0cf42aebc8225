/*
 * Stores, removes and reads LrsProgressFailed rows in the lrs_progress_failed table through the
 * RoomDatabase passed to the constructor. Writes use two adapters built once in init, one for
 * insert-or-replace and one for delete by id, and each write runs inside a transaction via
 * performBlocking. Reads prepare a SELECT, bind their arguments, map each row field by field into
 * a new LrsProgressFailed, and close the statement in a finally block. Dates are converted to Long
 * timestamps through Converters when binding, and converted back when reading. The bind order, the
 * read order and the column lists in the SQL must therefore stay in step.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed
import de.dortevo.university.mobile.languageapplication.data.tools.Converters

import java.util.Date

import kotlin.reflect.KClass

/**
 * Implements LrsProgressFailedDao on the given RoomDatabase. Every method body runs through
 * performBlocking, so each call blocks the calling thread until its statement has finished.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "ARRAY_EQUALITY_OPERATOR_CAN_BE_REPLACED_WITH_EQUALS")
public class LrsProgressFailedDao_Impl(
  __db: RoomDatabase,
) : LrsProgressFailedDao {
  /**
   * This database supplies the connection for every method through performBlocking. It is assigned
   * once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by store. Its bind order must match the nine placeholders of its INSERT,
   * from id first to failed_at last.
   */
  private val __insertAdapterOfLrsProgressFailed: EntityInsertAdapter<LrsProgressFailed>

  /**
   * Used by delete. It binds only the id, so the other fields of the entity passed in have no
   * effect on which row is removed.
   */
  private val __deleteAdapterOfLrsProgressFailed: EntityDeleteOrUpdateAdapter<LrsProgressFailed>
  /**
   * Both adapters only hold SQL text and bind logic. Building them here issues no query against
   * the database.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfLrsProgressFailed = object : EntityInsertAdapter<LrsProgressFailed>() {
      // nullif(?, 0) sends NULL instead of an id of 0. For example, id 0 is bound as NULL, while
      // id 7 is bound as 7. A NULL id leaves the key to the column's own rule for NULL. With OR
      // REPLACE, a row that clashes on a unique key, such as an existing id 7, is deleted and the
      // new row is written in its place.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `lrs_progress_failed` (`id`,`user_id`,`method`,`headers`,`url`,`body`,`error`,`updated_at`,`failed_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Placeholder numbers follow the column list: 1 id, 2 user_id, 3 method, 4 headers, 5 url, 6
      // body, 7 error, 8 updated_at, 9 failed_at. Reordering either side without the other writes
      // values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: LrsProgressFailed) {
        // The id is bound unchanged. The nullif in the SQL handles the 0 case, not this code.
        statement.bindLong(1, entity.id)
        // user_id is bound with bindText and has no null branch, unlike the nullable fields that
        // follow.
        statement.bindText(2, entity.userId)
        // Each nullable text field is bound with bindNull when absent, so the column stores SQL
        // NULL.
        val _tmpMethod: String? = entity.method
        if (_tmpMethod == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpMethod)
        }
        val _tmpHeaders: String? = entity.headers
        if (_tmpHeaders == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpHeaders)
        }
        val _tmpUrl: String? = entity.url
        if (_tmpUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpUrl)
        }
        val _tmpBody: String? = entity.body
        if (_tmpBody == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpBody)
        }
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpError)
        }
        // Dates are stored as the Long returned by Converters.dateToTimestamp. A null result is
        // bound as SQL NULL, and no later equality or range filter on that column can match a
        // NULL.
        val _tmpUpdatedAt: Long? = Converters.dateToTimestamp(entity.updatedAt)
        if (_tmpUpdatedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpUpdatedAt)
        }
        // The range reads fetchAllAfter, fetchAllBefore and fetchAllBetween compare against
        // failed_at. The timestamp bound here therefore decides which of those reads return the
        // row.
        val _tmpFailedAt: Long? = Converters.dateToTimestamp(entity.failedAt)
        if (_tmpFailedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpFailedAt)
        }
      }
    }
    this.__deleteAdapterOfLrsProgressFailed = object : EntityDeleteOrUpdateAdapter<LrsProgressFailed>() {
      // Removes at most the one row whose id equals the entity's id. When no row matches, nothing
      // changes and no error is raised.
      protected override fun createQuery(): String = "DELETE FROM `lrs_progress_failed` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LrsProgressFailed) {
        statement.bindLong(1, entity.id)
      }
    }
  }

  /**
   * Runs the insert on a writable connection inside a transaction (read-only false, in-transaction
   * true). An exception while binding or writing propagates to the caller.
   */
  public override fun store(lrsProgress: LrsProgressFailed): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfLrsProgressFailed.insert(_connection, lrsProgress)
  }

  /**
   * Uses the same write-and-transaction settings as store. Only the entity's id reaches the SQL.
   */
  public override fun delete(lrsProgressFailed: LrsProgressFailed): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfLrsProgressFailed.handle(_connection, lrsProgressFailed)
  }

  /**
   * Returns one row that matches both the user and the exact updated_at timestamp, or null when
   * none does. Matching uses '=', so a null userId, or a date that converts to null, binds NULL;
   * since the comparison is never true, the result is null. With no ORDER BY, SQLite decides which
   * row comes back when several match.
   */
  public override fun fetchByUserIdAndUpdatedAt(userId: String?, updatedAt: Date?): LrsProgressFailed? {
    val _sql: String = "SELECT * FROM lrs_progress_failed WHERE user_id=? AND updated_at=? LIMIT 1"
    // The flags true, false run this read on a read-only connection, outside a transaction.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Argument indices follow the order of the ? marks in _sql: 1 is user_id and 2 is
        // updated_at.
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        _argIndex = 2
        // The date goes through the same Converters.dateToTimestamp that store uses. Equality only
        // holds when this Long equals the one written for the stored Date.
        val _tmp: Long? = Converters.dateToTimestamp(updatedAt)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        // Column positions are looked up by name once, before stepping. If a column is missing,
        // this throws here rather than reading a wrong slot later.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfFailedAt: Int = getColumnIndexOrThrow(_stmt, "failed_at")
        // _result is assigned exactly once on each branch: a mapped entity when step() yields a
        // row, otherwise null.
        val _result: LrsProgressFailed?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String
          // user_id is read with no isNull check, matching the non-null String type it is given
          // here.
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          // Each nullable column is checked with isNull first, so SQL NULL becomes Kotlin null.
          val _tmpMethod: String?
          if (_stmt.isNull(_columnIndexOfMethod)) {
            _tmpMethod = null
          } else {
            _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          }
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpUrl: String?
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          }
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpUpdatedAt: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          // Converters.fromTimestamp turns the stored Long back into a Date. Because of the isNull
          // check above, a NULL column reaches it as null.
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp_1)
          val _tmpFailedAt: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfFailedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfFailedAt)
          }
          _tmpFailedAt = Converters.fromTimestamp(_tmp_2)
          // The constructor arguments are positional and follow the entity's parameter order, not
          // the column order of the SELECT.
          _result = de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed(_tmpId,
              _tmpUserId, _tmpMethod, _tmpHeaders, _tmpUrl, _tmpBody, _tmpError, _tmpUpdatedAt,
              _tmpFailedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when binding, a column lookup
        // or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row for the user, earliest updated_at first. It returns an empty list, never
   * null, when there are none. A null userId binds NULL, and since user_id=NULL is never true in
   * SQL, the list is then empty. In ascending order, SQLite sorts NULL updated_at values first.
   */
  public override fun fetchByUserId(userId: String?): List<LrsProgressFailed> {
    val _sql: String = "SELECT * FROM lrs_progress_failed WHERE user_id=? ORDER BY updated_at ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // There is only one argument, so _argIndex stays at 1.
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfFailedAt: Int = getColumnIndexOrThrow(_stmt, "failed_at")
        // The list starts empty, so the method returns an empty list when step() finds no row.
        val _result: MutableList<LrsProgressFailed> = mutableListOf()
        // step() moves to the next row and returns false once past the last one, which ends the
        // loop. Each pass builds a new entity.
        while (_stmt.step()) {
          val _item: LrsProgressFailed
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpMethod: String?
          if (_stmt.isNull(_columnIndexOfMethod)) {
            _tmpMethod = null
          } else {
            _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          }
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpUrl: String?
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          }
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          // Date columns are read as Long? and then converted. Using the same pair of Converters
          // calls as store keeps stored and read dates consistent.
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
          val _tmpFailedAt: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfFailedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfFailedAt)
          }
          _tmpFailedAt = Converters.fromTimestamp(_tmp_1)
          _item = de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed(_tmpId,
              _tmpUserId, _tmpMethod, _tmpHeaders, _tmpUrl, _tmpBody, _tmpError, _tmpUpdatedAt,
              _tmpFailedAt)
          // Rows are appended in the order SQLite returns them, so the ORDER BY in _sql fixes the
          // order of the list.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the whole table with no arguments, sorted by user_id and then by updated_at, both
   * ascending. For example, rows (b, t1), (a, t2), (a, t1) come back as (a, t1), (a, t2), (b, t1).
   */
  public override fun fetchAll(): List<LrsProgressFailed> {
    val _sql: String = "SELECT * FROM lrs_progress_failed ORDER BY user_id ASC, updated_at ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // With nothing to bind, the column lookup follows straight after prepare.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfFailedAt: Int = getColumnIndexOrThrow(_stmt, "failed_at")
        val _result: MutableList<LrsProgressFailed> = mutableListOf()
        // The loop body is the same row mapping as in the other list reads. A change to one
        // column's handling has to be repeated in each of them.
        while (_stmt.step()) {
          val _item: LrsProgressFailed
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpMethod: String?
          if (_stmt.isNull(_columnIndexOfMethod)) {
            _tmpMethod = null
          } else {
            _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          }
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpUrl: String?
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          }
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
          val _tmpFailedAt: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfFailedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfFailedAt)
          }
          _tmpFailedAt = Converters.fromTimestamp(_tmp_1)
          _item = de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed(_tmpId,
              _tmpUserId, _tmpMethod, _tmpHeaders, _tmpUrl, _tmpBody, _tmpError, _tmpUpdatedAt,
              _tmpFailedAt)
          // The list is built as a MutableList but returned to callers typed as List.
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, whether the loop finishes or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rows whose failed_at is at or after the given date, inclusive through >=, in the
   * same order as fetchAll. A row stored exactly at 'after' is included. A null argument binds
   * NULL and gives an empty list.
   */
  public override fun fetchAllAfter(after: Date?): List<LrsProgressFailed> {
    val _sql: String = "SELECT * FROM lrs_progress_failed WHERE failed_at>=? ORDER BY user_id ASC, updated_at ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bound value is the Long form of the date, compared with the Long stored in
        // failed_at.
        val _tmp: Long? = Converters.dateToTimestamp(after)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfFailedAt: Int = getColumnIndexOrThrow(_stmt, "failed_at")
        val _result: MutableList<LrsProgressFailed> = mutableListOf()
        // An empty range ends the loop on the first step() and returns the empty list.
        while (_stmt.step()) {
          val _item: LrsProgressFailed
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpMethod: String?
          if (_stmt.isNull(_columnIndexOfMethod)) {
            _tmpMethod = null
          } else {
            _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          }
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpUrl: String?
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          }
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpUpdatedAt: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp_1)
          val _tmpFailedAt: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfFailedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfFailedAt)
          }
          _tmpFailedAt = Converters.fromTimestamp(_tmp_2)
          _item = de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed(_tmpId,
              _tmpUserId, _tmpMethod, _tmpHeaders, _tmpUrl, _tmpBody, _tmpError, _tmpUpdatedAt,
              _tmpFailedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The test is strictly earlier: failed_at<? leaves out a row whose failed_at equals 'before'. As
   * a result, fetchAllBefore(d) and fetchAllAfter(d) split the rows with a non-null failed_at into
   * two sets with no overlap and no gap.
   */
  public override fun fetchAllBefore(before: Date?): List<LrsProgressFailed> {
    val _sql: String = "SELECT * FROM lrs_progress_failed WHERE failed_at<? ORDER BY user_id ASC, updated_at ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null 'before' binds NULL, and failed_at<NULL is never true, so the list is empty.
        val _tmp: Long? = Converters.dateToTimestamp(before)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfFailedAt: Int = getColumnIndexOrThrow(_stmt, "failed_at")
        val _result: MutableList<LrsProgressFailed> = mutableListOf()
        // Rows come out sorted by user_id and then updated_at, not by the failed_at value being
        // filtered on.
        while (_stmt.step()) {
          val _item: LrsProgressFailed
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpMethod: String?
          if (_stmt.isNull(_columnIndexOfMethod)) {
            _tmpMethod = null
          } else {
            _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          }
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpUrl: String?
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          }
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpUpdatedAt: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp_1)
          val _tmpFailedAt: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfFailedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfFailedAt)
          }
          _tmpFailedAt = Converters.fromTimestamp(_tmp_2)
          _item = de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed(_tmpId,
              _tmpUserId, _tmpMethod, _tmpHeaders, _tmpUrl, _tmpBody, _tmpError, _tmpUpdatedAt,
              _tmpFailedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the half-open range after <= failed_at < before. The first parameter is the upper
   * bound and is bound first, to match the first ? in _sql. For example, with after = 100 and
   * before = 200 as timestamps, 100 and 199 are kept but 200 is dropped. If after is not below
   * before, the list is empty.
   */
  public override fun fetchAllBetween(before: Date?, after: Date?): List<LrsProgressFailed> {
    val _sql: String = "SELECT * FROM lrs_progress_failed WHERE failed_at<? AND failed_at>=? ORDER BY user_id ASC, updated_at ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Index 1 takes 'before', the upper bound, for failed_at<?.
        var _argIndex: Int = 1
        val _tmp: Long? = Converters.dateToTimestamp(before)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp)
        }
        // Index 2 takes 'after', the lower bound, for failed_at>=?.
        _argIndex = 2
        // If either date converts to null, its comparison is never true, and the whole result is
        // empty.
        val _tmp_1: Long? = Converters.dateToTimestamp(after)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, _tmp_1)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfHeaders: Int = getColumnIndexOrThrow(_stmt, "headers")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfFailedAt: Int = getColumnIndexOrThrow(_stmt, "failed_at")
        val _result: MutableList<LrsProgressFailed> = mutableListOf()
        while (_stmt.step()) {
          val _item: LrsProgressFailed
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpMethod: String?
          if (_stmt.isNull(_columnIndexOfMethod)) {
            _tmpMethod = null
          } else {
            _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          }
          val _tmpHeaders: String?
          if (_stmt.isNull(_columnIndexOfHeaders)) {
            _tmpHeaders = null
          } else {
            _tmpHeaders = _stmt.getText(_columnIndexOfHeaders)
          }
          val _tmpUrl: String?
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          }
          val _tmpBody: String?
          if (_stmt.isNull(_columnIndexOfBody)) {
            _tmpBody = null
          } else {
            _tmpBody = _stmt.getText(_columnIndexOfBody)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpUpdatedAt: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp_2)
          val _tmpFailedAt: Date?
          val _tmp_3: Long?
          if (_stmt.isNull(_columnIndexOfFailedAt)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfFailedAt)
          }
          // failed_at is read back through the same conversion used for the filter, so every
          // returned date lies inside the requested range.
          _tmpFailedAt = Converters.fromTimestamp(_tmp_3)
          _item = de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed(_tmpId,
              _tmpUserId, _tmpMethod, _tmpHeaders, _tmpUrl, _tmpBody, _tmpError, _tmpUpdatedAt,
              _tmpFailedAt)
          _result.add(_item)
        }
        // The list holds only the rows that passed both bounds, in user_id and then updated_at
        // order.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row with one DELETE on a writable connection inside a transaction.
   */
  public override fun deleteAll(): Unit = performBlocking(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM lrs_progress_failed")
    try {
      // A single step() runs the statement, because DELETE yields no rows to iterate over.
      _stmt.step()
    } finally {
      // The statement is closed in finally, so it is released even if the delete throws.
      _stmt.close()
    }
  }

  /**
   * getRequiredConverters returns an empty list. Converters is called by name in this class, so no
   * converter instance has to be supplied from outside.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
