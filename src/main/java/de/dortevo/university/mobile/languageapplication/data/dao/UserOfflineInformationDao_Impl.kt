/*
 * Persists and queries UserOfflineInformation rows, each a user_id paired with a nullable
 * username, in the user_offline_information table. Single writes and bulk writes share one INSERT
 * OR REPLACE adapter. Lookups cover one id, a list of ids and the whole table, and deleteAll
 * empties the table. Each query finds its column positions by name, maps every stepped row to an
 * entity and closes its statement in a finally block. All calls block until the database work
 * finishes.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class UserOfflineInformationDao_Impl(
  private val db: RoomDatabase,
) : UserOfflineInformationDao {
  /**
   * Shared by store and storeAll. A row that conflicts on a unique constraint is replaced rather
   * than rejected.
   */
  private val insertAdapterOfUserOfflineInformation: EntityInsertAdapter<UserOfflineInformation> = object : EntityInsertAdapter<UserOfflineInformation>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_offline_information` (`user_id`,`username`) VALUES (?,?)"

    // Position 1 is user_id and position 2 is username, matching the column list. A null username
    // is bound as SQL NULL.
    protected override fun bind(statement: SQLiteStatement, entity: UserOfflineInformation) {
      statement.bindText(1, entity.userId)
      val _tmpUsername: String? = entity.username
      if (_tmpUsername == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpUsername)
      }
    }
  }

  public override fun store(userOfflineInformation: UserOfflineInformation): Unit = performBlocking(db, false, true) { _connection ->
    insertAdapterOfUserOfflineInformation.insert(_connection, userOfflineInformation)
  }

  /**
   * The whole list goes to the adapter in one blocking, transactional call. An empty list writes
   * nothing.
   */
  public override fun storeAll(userOfflineInformationList: List<UserOfflineInformation>): Unit = performBlocking(db, false, true) { _connection ->
    insertAdapterOfUserOfflineInformation.insert(_connection, userOfflineInformationList)
  }

  public override fun fetchByUserId(userId: String?): UserOfflineInformation? {
    // A null userId binds NULL, which = never matches, so the result is null. LIMIT 1 returns at
    // most one row.
    val _sql: String = "SELECT * FROM user_offline_information WHERE user_id=? LIMIT 1"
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
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _result: UserOfflineInformation?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          _result = UserOfflineInformation(_tmpUserId,_tmpUsername)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchByUserIds(userIds: List<String>?): List<UserOfflineInformation> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM user_offline_information WHERE user_id IN (")
    // The number of placeholders equals the list size. A null list still gets one placeholder,
    // which is bound to NULL below, so the query matches no rows and returns an empty list. For
    // example, three ids give IN (?,?,?), bound at indexes 1, 2 and 3.
    val _inputSize: Int = userIds?.size ?: 1
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userIds == null) {
          _stmt.bindNull(_argIndex)
        } else {
          // _argIndex advances once per element, which keeps each id on its own placeholder. A
          // null element binds NULL and matches nothing.
          for (_item: String? in userIds) {
            if (_item == null) {
              _stmt.bindNull(_argIndex)
            } else {
              _stmt.bindText(_argIndex, _item)
            }
            _argIndex++
          }
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _result: MutableList<UserOfflineInformation> = mutableListOf()
        // Unlike the single-row lookups, this loops until step returns false and so collects every
        // matching row. Because IN tests membership, duplicate ids in the input do not produce
        // duplicate rows. Row order is not fixed, since there is no ORDER BY.
        while (_stmt.step()) {
          val _item_1: UserOfflineInformation
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          _item_1 = UserOfflineInformation(_tmpUserId,_tmpUsername)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchAll(): List<UserOfflineInformation> {
    val _sql: String = "SELECT * FROM user_offline_information"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _result: MutableList<UserOfflineInformation> = mutableListOf()
        // Walks the whole table. An empty table gives an empty list, never null.
        while (_stmt.step()) {
          val _item: UserOfflineInformation
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          _item = UserOfflineInformation(_tmpUserId,_tmpUsername)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM user_offline_information"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step executes the DELETE. The statement returns no rows, so the result of step
        // is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Both columns are text, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
