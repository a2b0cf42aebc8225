/*
 * Reads and writes rows of the monthly_offline_score table, each holding a user's score for one
 * language, year and month, on behalf of MonthlyOfflineScoreDao. Three statement adapters built
 * once in init hold the insert, delete and update SQL and bind an entity's fields to its
 * placeholders; store, storeAll, delete and update hand entities to them. Every DAO method runs
 * through performBlocking on the one RoomDatabase: writes inside a transaction on a writable
 * connection, queries on a read-only connection without one. Each query prepares its SQL, binds
 * arguments by position, maps every result row to a MonthlyOfflineScore and closes the statement
 * in a finally block.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore
import kotlin.reflect.KClass

/**
 * Implements MonthlyOfflineScoreDao against the RoomDatabase given at construction; beyond that
 * database and its three adapters the class keeps no state between calls.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
class MonthlyOfflineScoreDao_Impl(
  __db: RoomDatabase,
) : MonthlyOfflineScoreDao {
  /**
   * Database whose connections every DAO method borrows through performBlocking.
   */
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by both store and storeAll.
   */
  private val __insertAdapterOfMonthlyOfflineScore: EntityInsertAdapter<MonthlyOfflineScore>

  /**
   * Used only by delete.
   */
  private val __deleteAdapterOfMonthlyOfflineScore: EntityDeleteOrUpdateAdapter<MonthlyOfflineScore>

  /**
   * Used only by update.
   */
  private val __updateAdapterOfMonthlyOfflineScore: EntityDeleteOrUpdateAdapter<MonthlyOfflineScore>
  init {
    this.__db = __db
    this.__insertAdapterOfMonthlyOfflineScore = object : EntityInsertAdapter<MonthlyOfflineScore>() {
      // With OR REPLACE, an entity that collides with an existing row on a unique constraint
      // replaces that row instead of making the insert fail.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `monthly_offline_score` (`user_id`,`language`,`year`,`month`,`score`) VALUES (?,?,?,?,?)"

      // Placeholders 1 to 5 follow the column list in createQuery; reordering either one without
      // the other would put values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: MonthlyOfflineScore) {
        val _tmpUserId: String = entity.userId
        statement.bindText(1, _tmpUserId)
        val _tmpLanguage: String = entity.language
        statement.bindText(2, _tmpLanguage)
        statement.bindLong(3, entity.year.toLong())
        statement.bindLong(4, entity.month.toLong())
        statement.bindLong(5, entity.score.toLong())
      }
    }
    this.__deleteAdapterOfMonthlyOfflineScore = object : EntityDeleteOrUpdateAdapter<MonthlyOfflineScore>() {
      // Matches on user_id, language, year and month only, so the entity's score plays no part:
      // deleting (u1, x, y, m) with score 10 also removes a stored row for that key whose score is
      // 90.
      protected override fun createQuery(): String = "DELETE FROM `monthly_offline_score` WHERE `user_id` = ? AND `language` = ? AND `year` = ? AND `month` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MonthlyOfflineScore) {
        val _tmpUserId: String = entity.userId
        statement.bindText(1, _tmpUserId)
        val _tmpLanguage: String = entity.language
        statement.bindText(2, _tmpLanguage)
        statement.bindLong(3, entity.year.toLong())
        statement.bindLong(4, entity.month.toLong())
      }
    }
    this.__updateAdapterOfMonthlyOfflineScore = object : EntityDeleteOrUpdateAdapter<MonthlyOfflineScore>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `monthly_offline_score` SET `user_id` = ?,`language` = ?,`year` = ?,`month` = ?,`score` = ? WHERE `user_id` = ? AND `language` = ? AND `year` = ? AND `month` = ?"

      // Placeholders 1 to 5 take the new values and 6 to 9 the key that finds the row; both come
      // from the same entity, so the key columns are rewritten with their own values and only
      // score can actually change.
      protected override fun bind(statement: SQLiteStatement, entity: MonthlyOfflineScore) {
        val _tmpUserId: String = entity.userId
        statement.bindText(1, _tmpUserId)
        val _tmpLanguage: String = entity.language
        statement.bindText(2, _tmpLanguage)
        statement.bindLong(3, entity.year.toLong())
        statement.bindLong(4, entity.month.toLong())
        statement.bindLong(5, entity.score.toLong())
        val _tmpUserId_1: String = entity.userId
        statement.bindText(6, _tmpUserId_1)
        val _tmpLanguage_1: String = entity.language
        statement.bindText(7, _tmpLanguage_1)
        statement.bindLong(8, entity.year.toLong())
        statement.bindLong(9, entity.month.toLong())
      }
    }
  }

  /**
   * Runs in a write transaction; storing an entity that conflicts with an existing row replaces it
   * through the OR REPLACE in the adapter's SQL.
   */
  public override fun store(monthlyOfflineScore: MonthlyOfflineScore): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMonthlyOfflineScore.insert(_connection, monthlyOfflineScore)
  }

  /**
   * All entities are written within one transaction, so an exception on any of them rolls back
   * those already written; an empty list writes nothing.
   */
  public override fun storeAll(monthlyOfflineScores: List<MonthlyOfflineScore>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfMonthlyOfflineScore.insert(_connection, monthlyOfflineScores)
  }

  /**
   * A row that does not exist is not an error; the statement affects zero rows and the call
   * returns normally.
   */
  public override fun delete(monthlyOfflineScore: MonthlyOfflineScore): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfMonthlyOfflineScore.handle(_connection, monthlyOfflineScore)
  }

  /**
   * Unlike store, this never inserts: with no matching row nothing changes. OR ABORT makes a
   * constraint violation throw and undoes this statement's changes.
   */
  public override fun update(monthlyOfflineScore: MonthlyOfflineScore): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfMonthlyOfflineScore.handle(_connection, monthlyOfflineScore)
  }

  /**
   * Returns every row of every language and month in whatever order SQLite yields them, as no
   * ORDER BY is given; an empty table gives an empty list.
   */
  public override fun fetchAll(): List<MonthlyOfflineScore> {
    val _sql: String = "SELECT * FROM monthly_offline_score"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, so SELECT * works whatever their order in the table; a
        // missing column throws before any row is read.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _result: MutableList<MonthlyOfflineScore> = mutableListOf()
        // step() advances one row and returns false after the last, ending the loop; the finally
        // block closes the statement even if mapping a row throws.
        while (_stmt.step()) {
          val _item: MonthlyOfflineScore
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpYear: Int
          // Integers are read as Long and narrowed with toInt(), which keeps only the low 32 bits
          // of a value outside the Int range.
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMonth: Int
          _tmpMonth = _stmt.getLong(_columnIndexOfMonth).toInt()
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          _item = MonthlyOfflineScore(_tmpUserId,_tmpLanguage,_tmpYear,_tmpMonth,_tmpScore)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchAllByLanguageYearMonth(
    language: String?,
    year: Int,
    month: Int,
  ): List<MonthlyOfflineScore> {
    // Rows come back unordered. Comparing with = never matches NULL in SQL, so a null language
    // gives an empty list.
    val _sql: String = "SELECT * FROM monthly_offline_score WHERE language=? AND year=? AND month=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (language == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, language)
        }
        // Each position is set explicitly and must follow the order of the ? marks in _sql:
        // language 1, year 2, month 3.
        _argIndex = 2
        _stmt.bindLong(_argIndex, year.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, month.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _result: MutableList<MonthlyOfflineScore> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonthlyOfflineScore
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMonth: Int
          _tmpMonth = _stmt.getLong(_columnIndexOfMonth).toInt()
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          _item = MonthlyOfflineScore(_tmpUserId,_tmpLanguage,_tmpYear,_tmpMonth,_tmpScore)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most limit rows for the given language, year and month, highest score first; a
   * limit of 0 gives an empty list and, in SQLite, a negative limit means no limit.
   */
  public override fun fetchFirstNByLanguageYearMonth(
    language: String?,
    year: Int,
    month: Int,
    limit: Int,
  ): List<MonthlyOfflineScore> {
    // GROUP BY user_id returns one row per user, so users tied on a score each take a slot. For
    // example, with scores 50, 50 and 40 and a limit of 2, both rows with 50 come back.
    val _sql: String = "SELECT * FROM monthly_offline_score WHERE language=? AND year=? AND month=? GROUP BY user_id ORDER BY score DESC LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (language == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, language)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, year.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, month.toLong())
        _argIndex = 4
        // Fills the ? after LIMIT, the last marker in the statement.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _result: MutableList<MonthlyOfflineScore> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonthlyOfflineScore
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMonth: Int
          _tmpMonth = _stmt.getLong(_columnIndexOfMonth).toInt()
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          _item = MonthlyOfflineScore(_tmpUserId,_tmpLanguage,_tmpYear,_tmpMonth,_tmpScore)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ranks like fetchFirstNByLanguageYearMonth but leaves out the users in skipUserIds; because the
   * number of placeholders depends on the list size, the SQL string is assembled on every call
   * rather than held as a constant.
   */
  public override fun fetchFirstNByLanguageYearMonthExceptUserIds(
    language: String?,
    skipUserIds: List<String?>?,
    year: Int,
    month: Int,
    limit: Int,
  ): List<MonthlyOfflineScore> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM monthly_offline_score WHERE language=? AND user_id NOT IN (")
    // A null list still takes one placeholder, bound to NULL below
    val _inputSize: Int = if (skipUserIds == null) 1 else skipUserIds.size
    // Writes _inputSize comma-separated ? marks, one per skipped id; with _inputSize 3 the clause
    // reads NOT IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append(" AND year=")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND month=")
    _stringBuilder.append("?")
    _stringBuilder.append(" GROUP BY user_id ORDER BY score DESC LIMIT ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (language == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, language)
        }
        _argIndex = 2
        // In SQL, x NOT IN (..., NULL) is never true, so a null list, or a null entry inside it,
        // makes the query return no rows.
        if (skipUserIds == null) {
          _stmt.bindNull(_argIndex)
        } else {
          for (_item: String? in skipUserIds) {
            if (_item == null) {
              _stmt.bindNull(_argIndex)
            } else {
              _stmt.bindText(_argIndex, _item)
            }
            _argIndex++
          }
        }
        // Positions after the list are computed from _inputSize rather than the loop counter, so
        // they also hold when the null branch bound a single value. With three ids: language 1,
        // ids 2 to 4, year 5, month 6, limit 7.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, year.toLong())
        _argIndex = 3 + _inputSize
        _stmt.bindLong(_argIndex, month.toLong())
        _argIndex = 4 + _inputSize
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _result: MutableList<MonthlyOfflineScore> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MonthlyOfflineScore
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMonth: Int
          _tmpMonth = _stmt.getLong(_columnIndexOfMonth).toInt()
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          _item_1 = MonthlyOfflineScore(_tmpUserId,_tmpLanguage,_tmpYear,_tmpMonth,_tmpScore)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit users whose score is strictly above score, nearest first. With stored
   * scores 90, 70, 60 and 55, score 50 and limit 2, the rows with 55 and then 60 come back; a row
   * equal to score is excluded.
   */
  public override fun fetchNHigher(
    language: String?,
    year: Int,
    month: Int,
    score: Int,
    limit: Int,
  ): List<MonthlyOfflineScore> {
    val _sql: String = "SELECT * FROM monthly_offline_score WHERE language=? AND year=? AND month=? AND score>? GROUP BY user_id ORDER BY score ASC LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (language == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, language)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, year.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, month.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, score.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _result: MutableList<MonthlyOfflineScore> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonthlyOfflineScore
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMonth: Int
          _tmpMonth = _stmt.getLong(_columnIndexOfMonth).toInt()
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          _item = MonthlyOfflineScore(_tmpUserId,_tmpLanguage,_tmpYear,_tmpMonth,_tmpScore)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Mirror of fetchNHigher below the given score: strictly lower, nearest first. With scores 40,
   * 30 and 10, score 50 and limit 2, it returns 40 then 30. Neither call includes rows tied with
   * score.
   */
  public override fun fetchNLower(
    language: String?,
    year: Int,
    month: Int,
    score: Int,
    limit: Int,
  ): List<MonthlyOfflineScore> {
    val _sql: String = "SELECT * FROM monthly_offline_score WHERE language=? AND year=? AND month=? AND score<? GROUP BY user_id ORDER BY score DESC LIMIT ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (language == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, language)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, year.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, month.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, score.toLong())
        _argIndex = 5
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _result: MutableList<MonthlyOfflineScore> = mutableListOf()
        while (_stmt.step()) {
          val _item: MonthlyOfflineScore
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMonth: Int
          _tmpMonth = _stmt.getLong(_columnIndexOfMonth).toInt()
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          _item = MonthlyOfflineScore(_tmpUserId,_tmpLanguage,_tmpYear,_tmpMonth,_tmpScore)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one user's row for a language, year and month and returns it, or null when none
   * matches; a null userId or language binds NULL and so always yields null. LIMIT 1 and a single
   * step() mean only the first match is read.
   */
  public override fun fetchForUserId(
    userId: String?,
    language: String?,
    year: Int,
    month: Int,
  ): MonthlyOfflineScore? {
    val _sql: String = "SELECT * FROM monthly_offline_score WHERE user_id=? AND language=? AND year=? AND month=? LIMIT 1"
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
        _argIndex = 3
        _stmt.bindLong(_argIndex, year.toLong())
        _argIndex = 4
        _stmt.bindLong(_argIndex, month.toLong())
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfMonth: Int = getColumnIndexOrThrow(_stmt, "month")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _result: MonthlyOfflineScore?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpYear: Int
          _tmpYear = _stmt.getLong(_columnIndexOfYear).toInt()
          val _tmpMonth: Int
          _tmpMonth = _stmt.getLong(_columnIndexOfMonth).toInt()
          val _tmpScore: Int
          _tmpScore = _stmt.getLong(_columnIndexOfScore).toInt()
          _result = MonthlyOfflineScore(_tmpUserId,_tmpLanguage,_tmpYear,_tmpMonth,_tmpScore)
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
   * Counts rows with a non-null user_id across the whole table, not per language or month.
   */
  public override fun fetchCount(): Int {
    val _sql: String = "SELECT COUNT(user_id) FROM monthly_offline_score"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate without GROUP BY always yields one row, so the 0 branch only runs if step()
        // finds none.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the COUNT result; its Long is narrowed to Int.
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

  public companion object {
    /**
     * No type converters are required, since every column is stored as text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
