/*
 * Stores and reads UserPreferences rows in the user_preferences table, each holding a user_id, a
 * nullable numeric subject_id and a nullable language. store writes through an INSERT OR REPLACE
 * adapter in a writable transaction. fetchByUser prepares a SELECT bound to the user id, maps the
 * first matching row and closes the statement in a finally block.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class UserPreferencesDao_Impl(
  private val db: RoomDatabase,
) : UserPreferencesDao {
  private val insertAdapterOfUserPreferences: EntityInsertAdapter<UserPreferences> = object : EntityInsertAdapter<UserPreferences>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_preferences` (`user_id`,`subject_id`,`language`) VALUES (?,?,?)"

    // subject_id is a nullable Long, so it is bound with bindLong or as NULL. Positions 1 to 3
    // follow the column list in the query above.
    protected override fun bind(statement: SQLiteStatement, entity: UserPreferences) {
      statement.bindText(1, entity.userId)
      val _tmpSubjectId: Long? = entity.subjectId
      if (_tmpSubjectId == null) {
        statement.bindNull(2)
      } else {
        statement.bindLong(2, _tmpSubjectId)
      }
      val _tmpLanguage: String? = entity.language
      if (_tmpLanguage == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpLanguage)
      }
    }
  }

  public override fun store(userPreferences: UserPreferences): Unit = performBlocking(db, false, true) { _connection ->
    insertAdapterOfUserPreferences.insert(_connection, userPreferences)
  }

  public override fun fetchByUser(userId: String?): UserPreferences? {
    // A null userId binds NULL, which = never matches, so the result is null.
    val _sql: String = "SELECT * FROM user_preferences WHERE user_id=? LIMIT 1"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfSubjectId: Int = getColumnIndexOrThrow(_stmt, "subject_id")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _result: UserPreferences?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpSubjectId: Long?
          if (_stmt.isNull(_columnIndexOfSubjectId)) {
            _tmpSubjectId = null
          } else {
            _tmpSubjectId = _stmt.getLong(_columnIndexOfSubjectId)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          _result = UserPreferences(_tmpUserId,_tmpSubjectId,_tmpLanguage)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * subject_id is stored as a native integer and the other columns as text, so the list of
     * converters is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
