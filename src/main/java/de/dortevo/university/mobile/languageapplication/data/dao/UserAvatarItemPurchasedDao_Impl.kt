/*
 * Stores, looks up and deletes rows of user_avatar_items_purchased, each pairing a user id with an
 * item id, on the RoomDatabase handed in at construction. Writes go through one insert adapter
 * that is built once in the constructor, and they run writable inside a transaction. The two
 * fetches run read-only without a transaction. Every query prepares its own statement, binds its
 * arguments by position, finds columns by name and closes the statement in a finally block, so a
 * failed step or a missing column still releases it.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemPurchased
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
class UserAvatarItemPurchasedDao_Impl(
  __db: RoomDatabase,
) : UserAvatarItemPurchasedDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every store call; the query and bind below must agree on
   * position, with user_id first and item_id second.
   */
  private val __insertAdapterOfUserAvatarItemPurchased: EntityInsertAdapter<UserAvatarItemPurchased>
  init {
    this.__db = __db
    this.__insertAdapterOfUserAvatarItemPurchased = object : EntityInsertAdapter<UserAvatarItemPurchased>() {
      // OR REPLACE means a row that collides on a unique or primary key is removed and the new one
      // inserted, so storing the same purchase twice does not throw.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_avatar_items_purchased` (`user_id`,`item_id`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserAvatarItemPurchased) {
        statement.bindText(1, entity.userId)
        statement.bindLong(2, entity.itemId)
      }
    }
  }

  /**
   * Returns the rowid SQLite reports for the inserted row.
   */
  public override fun store(userAvatarItemPurchased: UserAvatarItemPurchased): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfUserAvatarItemPurchased.insertAndReturnId(_connection, userAvatarItemPurchased)
    _result
  }

  public override fun fetchAllByUserId(userId: String?): List<UserAvatarItemPurchased> {
    val _sql: String = "SELECT * FROM user_avatar_items_purchased WHERE user_id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null userId is bound as SQL NULL, and since user_id=NULL is never true in SQL, the
        // result is then an empty list, not the rows whose user_id is NULL.
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // SELECT * returns columns in table order, so indices are looked up by name; a column
        // absent from the result throws here, before any row is read.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        val _result: MutableList<UserAvatarItemPurchased> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserAvatarItemPurchased
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpItemId: Long
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId)
          _item = UserAvatarItemPurchased(_tmpUserId,_tmpItemId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchByUserIdAndItemId(userId: String?, itemId: Long): UserAvatarItemPurchased? {
    val _sql: String = "SELECT * FROM user_avatar_items_purchased WHERE user_id=? AND item_id=? LIMIT 1"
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
        _stmt.bindLong(_argIndex, itemId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        // Only the first row is read, and no match yields null; LIMIT 1 without ORDER BY leaves it
        // unspecified which matching row comes back.
        val _result: UserAvatarItemPurchased?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpItemId: Long
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId)
          _result = UserAvatarItemPurchased(_tmpUserId,_tmpItemId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByUserId(userId: String?): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM user_avatar_items_purchased WHERE user_id=?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          bindNull(_argIndex)
        } else {
          bindText(_argIndex, userId)
        }
        // A single step runs the DELETE; the number of removed rows is not reported, and a null
        // userId removes none.
        step()
      } finally {
        close()
      }
    }
  }

  public override fun deleteByUserIdAndItemId(userId: String?, itemId: Long): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM user_avatar_items_purchased WHERE user_id=? AND item_id=?"
    _connection.prepare(_sql).apply {
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          bindNull(_argIndex)
        } else {
          bindText(_argIndex, userId)
        }
        _argIndex = 2
        bindLong(_argIndex, itemId)
        step()
      } finally {
        close()
      }
    }
  }

  public companion object {
    /**
     * Reports no type converter classes for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
