/*
 * Records which avatar items a user has dressed, one row per user_id and item_id pair in
 * user_avatar_items_dressed. The constructor builds the insert adapter that store reuses. Each
 * query and delete method prepares its own statement inside performBlocking and closes it in a
 * finally block. Reads run read-only and writes run in a transaction, so every call blocks until
 * its work ends. Lookups and deletes go either by user alone or by user and item.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemDressed
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class UserAvatarItemDressedDao_Impl(
  __db: RoomDatabase,
) : UserAvatarItemDressedDao {
  private val __db: RoomDatabase

  /**
   * Built once in init. bind puts userId at index 1 and itemId at index 2, matching the column
   * order of the INSERT.
   */
  private val __insertAdapterOfUserAvatarItemDressed: EntityInsertAdapter<UserAvatarItemDressed>
  init {
    this.__db = __db
    this.__insertAdapterOfUserAvatarItemDressed = object :
        EntityInsertAdapter<UserAvatarItemDressed>() {
      // OR REPLACE turns a clash on a unique or primary key into replacing the old row, so if the
      // user and item pair is a key, dressing the same item twice does not fail.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `user_avatar_items_dressed` (`user_id`,`item_id`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserAvatarItemDressed) {
        statement.bindText(1, entity.userId)
        statement.bindLong(2, entity.itemId)
      }
    }
  }

  /**
   * Runs as a writable transaction and returns the row id that insertAndReturnId reports for the
   * new row.
   */
  public override fun store(userAvatarItemDressed: UserAvatarItemDressed): Long =
      performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfUserAvatarItemDressed.insertAndReturnId(_connection,
        userAvatarItemDressed)
    _result
  }

  public override fun fetchAllByUserId(userId: String?): List<UserAvatarItemDressed> {
    // A null userId matches no row, giving an empty list, just as for a user with nothing dressed.
    val _sql: String = "SELECT * FROM user_avatar_items_dressed WHERE user_id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        val _result: MutableList<UserAvatarItemDressed> = mutableListOf()
        while (_stmt.step()) {
          val _item: UserAvatarItemDressed
          val _tmpUserId: String
          // No null check is needed for user_id here, because every returned row matched user_id =
          // ? with a text argument.
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpItemId: Long
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId)
          _item = UserAvatarItemDressed(_tmpUserId,_tmpItemId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun fetchByUserIdAndItemId(userId: String?, itemId: Long): UserAvatarItemDressed? {
    // Returns null when the pair is not dressed or userId is null; LIMIT 1 stops after the first
    // match.
    val _sql: String = "SELECT * FROM user_avatar_items_dressed WHERE user_id=? AND item_id=? LIMIT 1"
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
        val _result: UserAvatarItemDressed?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpItemId: Long
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId)
          _result = UserAvatarItemDressed(_tmpUserId,_tmpItemId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByUserId(userId: String?) {
    // One step removes every dressed item of the user; the number of rows removed is not reported.
    val _sql: String = "DELETE FROM user_avatar_items_dressed WHERE user_id=?"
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
   * Removes just this item for this user; the user's other dressed items stay.
   */
  public override fun deleteByUserIdAndItemId(userId: String?, itemId: Long) {
    val _sql: String = "DELETE FROM user_avatar_items_dressed WHERE user_id=? AND item_id=?"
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
        _stmt.bindLong(_argIndex, itemId)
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
