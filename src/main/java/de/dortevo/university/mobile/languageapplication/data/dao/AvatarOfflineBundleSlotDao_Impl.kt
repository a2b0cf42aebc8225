/*
 * Stores and reads avatar bundle slot rows in the avatar_offline_bundle_slots table through Room.
 * For store, one insert adapter built in init binds a slot's four fields. Each read prepares a
 * SELECT, looks up the column indexes by name, and maps every stepped row to an
 * AvatarOfflineBundleSlot in constructor order. All calls block on the shared RoomDatabase, with
 * writes inside a transaction and reads read-only. fetchAllByBodyId lists the slots linked to one
 * body through avatar_offline_bundle_body_slots.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot
import kotlin.reflect.KClass

public class AvatarOfflineBundleSlotDao_Impl(
  __db: RoomDatabase,
) : AvatarOfflineBundleSlotDao {
  private val __db: RoomDatabase

  /**
   * Created once in init and shared by every store call. Its four bind positions must match the
   * column list in its query.
   */
  private val __insertAdapterOfAvatarOfflineBundleSlot:
      EntityInsertAdapter<AvatarOfflineBundleSlot>

  init {
    this.__db = __db
    this.__insertAdapterOfAvatarOfflineBundleSlot = object : EntityInsertAdapter<AvatarOfflineBundleSlot>() {
      // With OR REPLACE, storing a slot that clashes with an existing row on a primary or unique
      // key replaces that row rather than raising a constraint error.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `avatar_offline_bundle_slots` (`id`,`name`,`view_order`,`asset_id`) VALUES (?,?,?,?)"

      // id, view_order and asset_id are bound as integers. name is the only nullable field and
      // gets an explicit NULL when it is absent.
      protected override fun bind(statement: SQLiteStatement, entity: AvatarOfflineBundleSlot) {
        statement.bindLong(1, entity.id)
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpName)
        }
        // viewOrder is an Int widened to Long for SQLite and narrowed back with toInt when read,
        // so a viewOrder of 3 is stored as 3L and read back as 3.
        statement.bindLong(3, entity.viewOrder.toLong())
        statement.bindLong(4, entity.assetId)
      }
    }
  }

  /**
   * Writes on a writable connection inside a transaction and blocks until it is done.
   */
  public override fun store(avatarOfflineBundleSlot: AvatarOfflineBundleSlot?): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfAvatarOfflineBundleSlot.insert(_connection, avatarOfflineBundleSlot)
  }

  /**
   * Returns every slot row, or an empty list for an empty table. No ORDER BY is applied, so
   * view_order does not decide the order of the list.
   */
  public override fun fetchAll(): List<AvatarOfflineBundleSlot> = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM avatar_offline_bundle_slots"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfViewOrder: Int = getColumnIndexOrThrow(_stmt, "view_order")
      val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "asset_id")
      val _result: MutableList<AvatarOfflineBundleSlot> = mutableListOf()
      while (_stmt.step()) {
        val _item: AvatarOfflineBundleSlot
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpName: String?
        if (_stmt.isNull(_columnIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _stmt.getText(_columnIndexOfName)
        }
        val _tmpViewOrder: Int
        _tmpViewOrder = _stmt.getLong(_columnIndexOfViewOrder).toInt()
        val _tmpAssetId: Long
        _tmpAssetId = _stmt.getLong(_columnIndexOfAssetId)
        _item = AvatarOfflineBundleSlot(_tmpId,_tmpName,_tmpViewOrder,_tmpAssetId)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the slots linked to bodyId through the body_slots table.
   */
  public override fun fetchAllByBodyId(bodyId: Long): List<AvatarOfflineBundleSlot> = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT avatar_offline_bundle_slots.* FROM avatar_offline_bundle_body_slots LEFT JOIN avatar_offline_bundle_slots ON avatar_offline_bundle_slots.id=avatar_offline_bundle_body_slots.slot_id WHERE avatar_offline_bundle_body_slots.body_id=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // bodyId fills the single body_id=? placeholder at index 1.
      _stmt.bindLong(_argIndex, bodyId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfViewOrder: Int = getColumnIndexOrThrow(_stmt, "view_order")
      val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "asset_id")
      val _result: MutableList<AvatarOfflineBundleSlot> = mutableListOf()
      while (_stmt.step()) {
        val _item: AvatarOfflineBundleSlot
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpName: String?
        if (_stmt.isNull(_columnIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _stmt.getText(_columnIndexOfName)
        }
        val _tmpViewOrder: Int
        _tmpViewOrder = _stmt.getLong(_columnIndexOfViewOrder).toInt()
        val _tmpAssetId: Long
        _tmpAssetId = _stmt.getLong(_columnIndexOfAssetId)
        _item = AvatarOfflineBundleSlot(_tmpId,_tmpName,_tmpViewOrder,_tmpAssetId)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the first slot whose id matches, or null when no row is found. LIMIT 1 and a single
   * step() read at most one row.
   */
  public override fun fetchById(id: Long): AvatarOfflineBundleSlot? = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM avatar_offline_bundle_slots WHERE id=? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfViewOrder: Int = getColumnIndexOrThrow(_stmt, "view_order")
      val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "asset_id")
      val _result: AvatarOfflineBundleSlot?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpName: String?
        if (_stmt.isNull(_columnIndexOfName)) {
          _tmpName = null
        } else {
          _tmpName = _stmt.getText(_columnIndexOfName)
        }
        val _tmpViewOrder: Int
        _tmpViewOrder = _stmt.getLong(_columnIndexOfViewOrder).toInt()
        val _tmpAssetId: Long
        _tmpAssetId = _stmt.getLong(_columnIndexOfAssetId)
        _result = AvatarOfflineBundleSlot(_tmpId,_tmpName,_tmpViewOrder,_tmpAssetId)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Clears the whole slot table inside a write transaction. One step() runs the DELETE.
   */
  public override fun deleteAll(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM avatar_offline_bundle_slots"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list, because no type converters are needed: slot fields are all SQLite
     * integer or text values.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
