/*
 * Stores and reads rows of avatar_offline_bundle_body_items, each tying a body id and an item id
 * to an asset id. store writes through the insert adapter built in init. The two fetch methods
 * bind their ids, find the columns by name and map the rows back to AvatarOfflineBundleBodyItem.
 * Every prepared statement is closed in finally, so a throwing step does not leak it. Writes run
 * inside a transaction, and reads run read-only outside one.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodyItem

import kotlin.reflect.KClass

public class AvatarOfflineBundleBodyItemDao_Impl(
  __db: RoomDatabase,
) : AvatarOfflineBundleBodyItemDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAvatarOfflineBundleBodyItem:
      EntityInsertAdapter<AvatarOfflineBundleBodyItem>

  init {
    this.__db = __db
    this.__insertAdapterOfAvatarOfflineBundleBodyItem = object :
        EntityInsertAdapter<AvatarOfflineBundleBodyItem>() {
      // INSERT OR REPLACE overwrites a row that clashes on a key instead of failing, so store also
      // updates existing rows. nullif sends an id of 0 as NULL, so a new entity with id 0 gets no
      // explicit key, while any other id targets the row with that id.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `avatar_offline_bundle_body_items` (`id`,`body_id`,`item_id`,`asset_id`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: AvatarOfflineBundleBodyItem) {
        // Indices are 1-based and follow the column list: id, body_id, item_id, asset_id. Changing
        // one order without the other puts values in the wrong columns.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.bodyId)
        statement.bindLong(3, entity.itemId)
        statement.bindLong(4, entity.assetId)
      }
    }
  }

  public override fun store(avatarOfflineBundleBodyItem: AvatarOfflineBundleBodyItem): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfAvatarOfflineBundleBodyItem.insert(_connection, avatarOfflineBundleBodyItem)
  }

  /**
   * An unknown body gives an empty list, not null. The query has no ORDER BY, so SQLite decides
   * the order of the rows.
   */
  public override fun fetchAllByBodyId(bodyId: Long): List<AvatarOfflineBundleBodyItem> {
    val _sql: String = "SELECT * FROM avatar_offline_bundle_body_items WHERE body_id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bodyId)
        // Positions are looked up by name after SELECT *, so a missing column throws rather than
        // reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBodyId: Int = getColumnIndexOrThrow(_stmt, "body_id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "asset_id")
        val _result: MutableList<AvatarOfflineBundleBodyItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: AvatarOfflineBundleBodyItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBodyId: Long
          _tmpBodyId = _stmt.getLong(_columnIndexOfBodyId)
          val _tmpItemId: Long
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId)
          val _tmpAssetId: Long
          _tmpAssetId = _stmt.getLong(_columnIndexOfAssetId)
          _item = AvatarOfflineBundleBodyItem(_tmpId,_tmpBodyId,_tmpItemId,_tmpAssetId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No match gives null. If several rows share the same body and item pair, LIMIT 1 without ORDER
   * BY leaves SQLite to choose which row comes back.
   */
  public override fun fetchByBodyIdAndItemId(bodyId: Long, itemId: Long):
      AvatarOfflineBundleBodyItem? {
    val _sql: String =
        "SELECT * FROM avatar_offline_bundle_body_items WHERE body_id=? AND item_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bodyId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, itemId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBodyId: Int = getColumnIndexOrThrow(_stmt, "body_id")
        val _columnIndexOfItemId: Int = getColumnIndexOrThrow(_stmt, "item_id")
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "asset_id")
        val _result: AvatarOfflineBundleBodyItem?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBodyId: Long
          _tmpBodyId = _stmt.getLong(_columnIndexOfBodyId)
          val _tmpItemId: Long
          _tmpItemId = _stmt.getLong(_columnIndexOfItemId)
          val _tmpAssetId: Long
          _tmpAssetId = _stmt.getLong(_columnIndexOfAssetId)
          _result = AvatarOfflineBundleBodyItem(_tmpId,_tmpBodyId,_tmpItemId,_tmpAssetId)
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
   * Clears the items of every body in one write transaction; the boolean returned by step() is
   * ignored.
   */
  public override fun deleteAll(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM avatar_offline_bundle_body_items"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
