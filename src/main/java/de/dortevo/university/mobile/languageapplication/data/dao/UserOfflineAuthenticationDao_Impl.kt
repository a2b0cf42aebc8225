/*
 * Reads and writes rows of the user_offline_authentication table through a RoomDatabase, mapping
 * each row to a UserOfflineAuthentication built from user_id, password, authentication_key and
 * secret_code. Writes go through one shared insert adapter, whose bind step fills the statement
 * placeholders in column order. Each read prepares a SELECT, binds one lookup value, finds column
 * positions by name and turns at most one row into an entity. All work runs synchronously inside
 * performBlocking, and every prepared statement is closed in a finally block even if reading
 * throws.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class UserOfflineAuthenticationDao_Impl(
  private val db: RoomDatabase,
) : UserOfflineAuthenticationDao {
  /**
   * Built once per DAO and reused by store. INSERT OR REPLACE means a row that clashes with a
   * unique constraint is replaced, so the insert does not fail.
   */
  private val insertAdapterOfUserOfflineAuthentication:
      EntityInsertAdapter<UserOfflineAuthentication> = object :
      EntityInsertAdapter<UserOfflineAuthentication>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `user_offline_authentication` (`user_id`,`password`,`authentication_key`,`secret_code`) VALUES (?,?,?,?)"

    // Placeholder positions are 1-based and follow the column list in createQuery. Nullable fields
    // bind SQL NULL explicitly, because bindText takes a non-null string.
    protected override fun bind(statement: SQLiteStatement, entity: UserOfflineAuthentication) {
      statement.bindText(1, entity.userId)
      val _tmpPassword: String? = entity.password
      if (_tmpPassword == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpPassword)
      }
      val _tmpAuthenticationKey: String? = entity.authenticationKey
      if (_tmpAuthenticationKey == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpAuthenticationKey)
      }
      val _tmpSecretCode: String? = entity.secretCode
      if (_tmpSecretCode == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpSecretCode)
      }
    }
  }

  /**
   * The flags passed to performBlocking make this a writable call that runs in a transaction.
   */
  public override fun store(userOfflineAuthentication: UserOfflineAuthentication): Unit = performBlocking(db, false, true) { _connection ->
    insertAdapterOfUserOfflineAuthentication.insert(_connection, userOfflineAuthentication)
  }

  public override fun fetchByUser(userId: String?): UserOfflineAuthentication? {
    // In SQL, = never matches NULL, so passing a null userId binds NULL and the method returns
    // null. LIMIT 1 caps the result at one row.
    val _sql: String = "SELECT * FROM user_offline_authentication WHERE user_id=? LIMIT 1"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // Columns are looked up by name, so the mapping does not depend on the order in which
        // SELECT * returns them. A missing column throws instead of yielding a wrong index.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfAuthenticationKey: Int = getColumnIndexOrThrow(_stmt, "authentication_key")
        val _columnIndexOfSecretCode: Int = getColumnIndexOrThrow(_stmt, "secret_code")
        val _result: UserOfflineAuthentication?
        if (_stmt.step()) {
          val _tmpUserId: String
          // user_id is read without a null check because the local it fills is a non-null String.
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpPassword: String?
          if (_stmt.isNull(_columnIndexOfPassword)) {
            _tmpPassword = null
          } else {
            _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          }
          val _tmpAuthenticationKey: String?
          if (_stmt.isNull(_columnIndexOfAuthenticationKey)) {
            _tmpAuthenticationKey = null
          } else {
            _tmpAuthenticationKey = _stmt.getText(_columnIndexOfAuthenticationKey)
          }
          val _tmpSecretCode: String?
          if (_stmt.isNull(_columnIndexOfSecretCode)) {
            _tmpSecretCode = null
          } else {
            _tmpSecretCode = _stmt.getText(_columnIndexOfSecretCode)
          }
          _result = UserOfflineAuthentication(
            _tmpUserId,
            _tmpPassword,
            _tmpAuthenticationKey,
            _tmpSecretCode,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchByAuthenticationKey(authenticationKey: String?): UserOfflineAuthentication? {
    // This works like fetchByUser but is keyed on authentication_key. If several rows share a key,
    // the row LIMIT 1 returns is not fixed, because the query has no ORDER BY.
    val _sql: String = "SELECT * FROM user_offline_authentication WHERE authentication_key=? LIMIT 1"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (authenticationKey == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, authenticationKey)
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfPassword: Int = getColumnIndexOrThrow(_stmt, "password")
        val _columnIndexOfAuthenticationKey: Int = getColumnIndexOrThrow(_stmt, "authentication_key")
        val _columnIndexOfSecretCode: Int = getColumnIndexOrThrow(_stmt, "secret_code")
        val _result: UserOfflineAuthentication?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpPassword: String?
          if (_stmt.isNull(_columnIndexOfPassword)) {
            _tmpPassword = null
          } else {
            _tmpPassword = _stmt.getText(_columnIndexOfPassword)
          }
          val _tmpAuthenticationKey: String?
          if (_stmt.isNull(_columnIndexOfAuthenticationKey)) {
            _tmpAuthenticationKey = null
          } else {
            _tmpAuthenticationKey = _stmt.getText(_columnIndexOfAuthenticationKey)
          }
          val _tmpSecretCode: String?
          if (_stmt.isNull(_columnIndexOfSecretCode)) {
            _tmpSecretCode = null
          } else {
            _tmpSecretCode = _stmt.getText(_columnIndexOfSecretCode)
          }
          _result = UserOfflineAuthentication(
            _tmpUserId,
            _tmpPassword,
            _tmpAuthenticationKey,
            _tmpSecretCode,
          )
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
     * Returns an empty list: every column here maps directly to a String, so no type converters
     * are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
