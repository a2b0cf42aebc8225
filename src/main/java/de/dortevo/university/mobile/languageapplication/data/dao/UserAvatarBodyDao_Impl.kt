/*
 * Keeps each user's avatar body records in the user_avatar_bodies table, each row tying a user_id
 * to a body_id and a representation_id. One insert adapter built in the constructor serves every
 * store call. Each fetch and delete method prepares, binds, runs and closes its own statement
 * inside performBlocking; reads run read-only and writes run as transactions. Lookups go by user
 * alone, by user and body, or by user and representation. Deletes go only by user or by user and
 * body, so removing one entry by representation needs its body_id from
 * fetchByUserIdAndRepresentationId first.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarBody
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class UserAvatarBodyDao_Impl(
  __db: RoomDatabase,
) : UserAvatarBodyDao {
  private val __db: RoomDatabase

  /**
   * Created once in init. bind writes userId, bodyId and representationId at parameter indexes 1,
   * 2 and 3, in the order of the column list.
   */
  private val __insertAdapterOfUserAvatarBody: EntityInsertAdapter<UserAvatarBody>
  init {
    this.__db = __db
    this.__insertAdapterOfUserAvatarBody = object : EntityInsertAdapter<UserAvatarBody>() {
      // OR REPLACE means a row that clashes on a unique or primary key of user_avatar_bodies is
      // deleted and replaced by the new one, instead of the insert failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_avatar_bodies` (`user_id`,`body_id`,`representation_id`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserAvatarBody) {
        // userId is bound with bindText directly and has no null branch, unlike the query methods,
        // whose userId parameter may be null.
        statement.bindText(1, entity.userId)
        statement.bindLong(2, entity.bodyId)
        statement.bindLong(3, entity.representationId)
      }
    }
  }

  /**
   * Runs writable and in a transaction, and returns the row id that insertAndReturnId reports for
   * the inserted row.
   */
  public override fun store(userAvatarBody: UserAvatarBody): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfUserAvatarBody.insertAndReturnId(_connection, userAvatarBody)
    _result
  }

  public override fun fetchAllByUserId(userId: String?): List<UserAvatarBody> {
    // A null userId binds NULL, and user_id = NULL is never true, so the result is an empty list,
    // the same as when the user has no rows.
    val _sql: String = "SELECT * FROM user_avatar_bodies WHERE user_id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // Column positions are looked up by name once, before the loop, and reused for every row.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBodyId: Int = getColumnIndexOrThrow(_stmt, "body_id")
        val _columnIndexOfRepresentationId: Int = getColumnIndexOrThrow(_stmt, "representation_id")
        val _result: MutableList<UserAvatarBody> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserAvatarBody
          val _tmpUserId: String
          // user_id is read with getText and no null check; every row reaching this point matched
          // user_id = ? with a non-null argument, so the column holds text.
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBodyId: Long
          _tmpBodyId = _stmt.getLong(_columnIndexOfBodyId)
          val _tmpRepresentationId: Long
          _tmpRepresentationId = _stmt.getLong(_columnIndexOfRepresentationId)
          _item = UserAvatarBody(_tmpUserId,_tmpBodyId,_tmpRepresentationId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchByUserIdAndBodyId(userId: String?, bodyId: Long): UserAvatarBody? {
    // With LIMIT 1 and no ORDER BY, which row is returned is unspecified when several share this
    // user and body. No match, or a null userId, gives null.
    val _sql: String = "SELECT * FROM user_avatar_bodies WHERE user_id=? AND body_id=? LIMIT 1"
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
        _stmt.bindLong(_argIndex, bodyId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBodyId: Int = getColumnIndexOrThrow(_stmt, "body_id")
        val _columnIndexOfRepresentationId: Int = getColumnIndexOrThrow(_stmt, "representation_id")
        val _result: UserAvatarBody?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBodyId: Long
          _tmpBodyId = _stmt.getLong(_columnIndexOfBodyId)
          val _tmpRepresentationId: Long
          _tmpRepresentationId = _stmt.getLong(_columnIndexOfRepresentationId)
          _result = UserAvatarBody(_tmpUserId,_tmpBodyId,_tmpRepresentationId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchByUserIdAndRepresentationId(userId: String?, representationId: Long):
      UserAvatarBody? {
    // Works like fetchByUserIdAndBodyId but filters on representation_id instead of body_id,
    // returning the first row found for the pair or null.
    val _sql: String = "SELECT * FROM user_avatar_bodies WHERE user_id=? AND representation_id=? LIMIT 1"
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
        _stmt.bindLong(_argIndex, representationId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfBodyId: Int = getColumnIndexOrThrow(_stmt, "body_id")
        val _columnIndexOfRepresentationId: Int = getColumnIndexOrThrow(_stmt, "representation_id")
        val _result: UserAvatarBody?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpBodyId: Long
          _tmpBodyId = _stmt.getLong(_columnIndexOfBodyId)
          val _tmpRepresentationId: Long
          _tmpRepresentationId = _stmt.getLong(_columnIndexOfRepresentationId)
          _result = UserAvatarBody(_tmpUserId,_tmpBodyId,_tmpRepresentationId)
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
   * Removes all of the user's body rows in one statement. The deleted count is not returned, and a
   * null userId deletes nothing.
   */
  public override fun deleteByUserId(userId: String?) {
    val _sql: String = "DELETE FROM user_avatar_bodies WHERE user_id=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row for this user and body pair; the user's other bodies stay.
   */
  public override fun deleteByUserIdAndBodyId(userId: String?, bodyId: Long) {
    val _sql: String = "DELETE FROM user_avatar_bodies WHERE user_id=? AND body_id=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, bodyId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, as this class uses no converter class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
