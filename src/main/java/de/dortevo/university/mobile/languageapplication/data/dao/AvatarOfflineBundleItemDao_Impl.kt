/*
 * Stores and reads avatar bundle item rows in the avatar_offline_bundle_items SQLite table through
 * Room. Writes go through one insert adapter, built in the constructor, which binds an item's
 * seven fields to positional parameters. Reads prepare a SELECT, look up each column's index by
 * name, then step through the rows and rebuild items in that same field order. Every public method
 * runs its statement inside performBlocking on the shared RoomDatabase: writes inside a
 * transaction, reads as read-only. fetchAllByBodyId joins through avatar_offline_bundle_body_items
 * to list the active items linked to one body.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem
import kotlin.reflect.KClass

/**
 * The RoomDatabase passed in is the only dependency, and every method opens its connection from
 * it.
 */
public class AvatarOfflineBundleItemDao_Impl(
  __db: RoomDatabase,
) : AvatarOfflineBundleItemDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every store call, so its column list and its bind positions
   * must stay in step.
   */
  private val __insertAdapterOfAvatarOfflineBundleItem:
      EntityInsertAdapter<AvatarOfflineBundleItem>

  init {
    this.__db = __db
    this.__insertAdapterOfAvatarOfflineBundleItem = object : EntityInsertAdapter<AvatarOfflineBundleItem>() {
      // INSERT OR REPLACE turns store into an upsert: if the new row clashes with an existing row
      // on a primary or unique key, SQLite deletes the old row and inserts the new one instead of
      // failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `avatar_offline_bundle_items` (`id`,`name`,`price`,`asset_id`,`slot_id`,`hidden`,`active`) VALUES (?,?,?,?,?,?,?)"

      // Positions 1 to 7 follow the column order in createQuery. name is the only nullable field,
      // so it gets an explicit NULL when absent.
      protected override fun bind(statement: SQLiteStatement, entity: AvatarOfflineBundleItem) {
        statement.bindLong(1, entity.id)
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpName)
        }
        statement.bindDouble(3, entity.price)
        statement.bindLong(4, entity.assetId)
        statement.bindLong(5, entity.slotId)
        // SQLite has no boolean type, so flags are written as integers: hidden=true binds 1, and
        // active=false binds 0.
        val _tmp: Int = if (entity.hidden) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.active) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
      }
    }
  }

  /**
   * performBlocking with isReadOnly false and inTransaction true runs the insert on a writable
   * connection inside a transaction, and blocks the caller until it commits.
   */
  public override fun store(avatarOfflineBundleItem: AvatarOfflineBundleItem?): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfAvatarOfflineBundleItem.insert(_connection, avatarOfflineBundleItem)
  }

  /**
   * Runs read-only without a transaction. It returns an empty list when the table has no rows, and
   * rows come in whatever order SQLite yields, since the query has no ORDER BY.
   */
  public override fun fetchAll(): List<AvatarOfflineBundleItem> = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM avatar_offline_bundle_items"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
      val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "asset_id")
      val _columnIndexOfSlotId: Int = getColumnIndexOrThrow(_stmt, "slot_id")
      val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _result: MutableList<AvatarOfflineBundleItem> = mutableListOf()
      while (_stmt.step()) {
        val _item: AvatarOfflineBundleItem
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpName: String?
        if (_stmt.isNull(_columnIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _stmt.getText(_columnIndexOfName)
        }
        val _tmpPrice: Double
        _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
        val _tmpAssetId: Long
        _tmpAssetId = _stmt.getLong(_columnIndexOfAssetId)
        val _tmpSlotId: Long
        _tmpSlotId = _stmt.getLong(_columnIndexOfSlotId)
        val _tmpHidden: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
        // Any nonzero integer counts as true. A stored 1 becomes true and a stored 0 becomes
        // false, which reverses what bind writes.
        _tmpHidden = _tmp != 0
        val _tmpActive: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfActive).toInt()
        _tmpActive = _tmp_1 != 0
        _item = AvatarOfflineBundleItem(_tmpId,_tmpName,_tmpPrice,_tmpAssetId,_tmpSlotId,_tmpHidden,_tmpActive)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the active items linked to bodyId, or an empty list when the body has no active links.
   */
  public override fun fetchAllByBodyId(bodyId: Long): List<AvatarOfflineBundleItem> = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT avatar_offline_bundle_items.* FROM avatar_offline_bundle_body_items LEFT JOIN avatar_offline_bundle_items ON avatar_offline_bundle_items.id=avatar_offline_bundle_body_items.item_id WHERE avatar_offline_bundle_items.active=1 AND avatar_offline_bundle_body_items.body_id=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // The single placeholder, body_id=?, is bound at index 1.
      _stmt.bindLong(_argIndex, bodyId)
      // The result holds only avatar_offline_bundle_items.* columns, so the same column names as
      // in fetchAll resolve here.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
      val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "asset_id")
      val _columnIndexOfSlotId: Int = getColumnIndexOrThrow(_stmt, "slot_id")
      val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _result: MutableList<AvatarOfflineBundleItem> = mutableListOf()
      while (_stmt.step()) {
        val _item: AvatarOfflineBundleItem
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpName: String?
        if (_stmt.isNull(_columnIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _stmt.getText(_columnIndexOfName)
        }
        val _tmpPrice: Double
        _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
        val _tmpAssetId: Long
        _tmpAssetId = _stmt.getLong(_columnIndexOfAssetId)
        val _tmpSlotId: Long
        _tmpSlotId = _stmt.getLong(_columnIndexOfSlotId)
        val _tmpHidden: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
        _tmpHidden = _tmp != 0
        val _tmpActive: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfActive).toInt()
        _tmpActive = _tmp_1 != 0
        _item = AvatarOfflineBundleItem(_tmpId,_tmpName,_tmpPrice,_tmpAssetId,_tmpSlotId,_tmpHidden,_tmpActive)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the item whose id matches, or null when there is none. LIMIT 1 together with a single
   * step() reads at most one row.
   */
  public override fun fetchById(id: Long): AvatarOfflineBundleItem? = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM avatar_offline_bundle_items WHERE id=? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
      val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "asset_id")
      val _columnIndexOfSlotId: Int = getColumnIndexOrThrow(_stmt, "slot_id")
      val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
      val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
      val _result: AvatarOfflineBundleItem?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpName: String?
        if (_stmt.isNull(_columnIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _stmt.getText(_columnIndexOfName)
        }
        val _tmpPrice: Double
        _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
        val _tmpAssetId: Long
        _tmpAssetId = _stmt.getLong(_columnIndexOfAssetId)
        val _tmpSlotId: Long
        _tmpSlotId = _stmt.getLong(_columnIndexOfSlotId)
        val _tmpHidden: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfHidden).toInt()
        _tmpHidden = _tmp != 0
        val _tmpActive: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfActive).toInt()
        _tmpActive = _tmp_1 != 0
        _result = AvatarOfflineBundleItem(_tmpId,_tmpName,_tmpPrice,_tmpAssetId,_tmpSlotId,_tmpHidden,_tmpActive)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Removes every item row in one write transaction. A single step() executes the DELETE, and the
   * number of rows removed is not returned.
   */
  public override fun deleteAll(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM avatar_offline_bundle_items"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns no type converters, because every field maps directly to an SQLite integer, real or
     * text value.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
