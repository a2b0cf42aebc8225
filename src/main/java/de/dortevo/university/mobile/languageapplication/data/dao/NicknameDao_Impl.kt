/*
 * Stores one optional nickname per user_id in the Room table nickname and reads it back. Two
 * adapters are built once in init and hold the SQL and binding for writes: store upserts a row and
 * delete removes one by key. Both writes go through performBlocking with read-only false and a
 * transaction. fetch runs a read-only query without a transaction and maps at most one row back
 * into a Nickname, or returns null when no row matches.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.Nickname

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL", "UNREACHABLE_CODE", "PARAMETER_NAME_CHANGED_ON_OVERRIDE")
public class NicknameDao_Impl(
  __db: RoomDatabase,
) : NicknameDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfNickname: EntityInsertAdapter<Nickname>

  private val __deleteAdapterOfNickname: EntityDeleteOrUpdateAdapter<Nickname>
  init {
    this.__db = __db
    // INSERT OR REPLACE means that storing a Nickname whose key collides with an existing row
    // overwrites that row instead of failing.
    this.__insertAdapterOfNickname = object : EntityInsertAdapter<Nickname>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `nickname` (`user_id`,`nickname`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Nickname) {
        val _tmpUserId: String = entity.userId
        statement.bindText(1, _tmpUserId)
        val _tmpNickname: String? = entity.nickname
        // A null nickname is written as SQL NULL, which fetch turns back into null, so the value
        // round-trips unchanged.
        if (_tmpNickname == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpNickname)
        }
      }
    }
    // Only user_id is bound, so delete removes the row by key whatever nickname the passed object
    // carries.
    this.__deleteAdapterOfNickname = object : EntityDeleteOrUpdateAdapter<Nickname>() {
      protected override fun createQuery(): String = "DELETE FROM `nickname` WHERE `user_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Nickname) {
        val _tmpUserId: String = entity.userId
        statement.bindText(1, _tmpUserId)
      }
    }
  }

  public override fun store(nickname: Nickname?): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfNickname.insert(_connection, nickname)
  }

  public override fun delete(nickname: Nickname?): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfNickname.handle(_connection, nickname)
  }

  /**
   * A null userId binds NULL, and user_id=NULL is never true in SQL, so that call always returns
   * null.
   */
  public override fun fetch(userId: String?): Nickname? {
    val _sql: String = "SELECT * FROM nickname WHERE user_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // Column indices are resolved by name before stepping and throw if the result lacks that
        // column.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _result: Nickname?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpNickname: String?
          if (_stmt.isNull(_columnIndexOfNickname)) {
            _tmpNickname = null
          } else {
            _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          }
          _result = Nickname(_tmpUserId,_tmpNickname)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        // The finally block closes the prepared statement even when binding, lookup or reading
        // throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
