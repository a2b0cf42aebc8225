/*
 * Keeps rows of avatar_offline_bundle_body_slots, each pairing a body id with a slot id, and reads
 * them back per body. store binds through the insert adapter set up in init. fetchAllByBodyId maps
 * each matching row by column name into an AvatarOfflineBundleBodySlot, and deleteAll clears the
 * table. Each prepared statement is closed in finally even when a step throws. Writes run in a
 * transaction, and reads run read-only.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodySlot

import kotlin.reflect.KClass

public class AvatarOfflineBundleBodySlotDao_Impl(
  __db: RoomDatabase,
) : AvatarOfflineBundleBodySlotDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAvatarOfflineBundleBodySlot:
      EntityInsertAdapter<AvatarOfflineBundleBodySlot>

  init {
    this.__db = __db
    this.__insertAdapterOfAvatarOfflineBundleBodySlot = object :
        EntityInsertAdapter<AvatarOfflineBundleBodySlot>() {
      // nullif sends an id of 0 as NULL, so no explicit key is given for a new row. INSERT OR
      // REPLACE overwrites a conflicting row rather than raising an error.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `avatar_offline_bundle_body_slots` (`id`,`body_id`,`slot_id`) VALUES (nullif(?, 0),?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: AvatarOfflineBundleBodySlot) {
        // Indices 1 to 3 match id, body_id and slot_id in the column list above.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.bodyId)
        statement.bindLong(3, entity.slotId)
      }
    }
  }

  public override fun store(avatarOfflineBundleBodySlot: AvatarOfflineBundleBodySlot): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfAvatarOfflineBundleBodySlot.insert(_connection, avatarOfflineBundleBodySlot)
  }

  /**
   * Yields an empty list when the body has no slots. There is no ORDER BY, so the rows come in
   * whatever order SQLite returns them.
   */
  public override fun fetchAllByBodyId(bodyId: Long): List<AvatarOfflineBundleBodySlot> {
    val _sql: String = "SELECT * FROM avatar_offline_bundle_body_slots WHERE body_id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bodyId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBodyId: Int = getColumnIndexOrThrow(_stmt, "body_id")
        val _columnIndexOfSlotId: Int = getColumnIndexOrThrow(_stmt, "slot_id")
        val _result: MutableList<AvatarOfflineBundleBodySlot> = mutableListOf()
        while (_stmt.step()) {
          val _item: AvatarOfflineBundleBodySlot
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBodyId: Long
          _tmpBodyId = _stmt.getLong(_columnIndexOfBodyId)
          val _tmpSlotId: Long
          _tmpSlotId = _stmt.getLong(_columnIndexOfSlotId)
          _item = AvatarOfflineBundleBodySlot(_tmpId,_tmpBodyId,_tmpSlotId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every slot row for every body, not only the rows of one body.
   */
  public override fun deleteAll(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM avatar_offline_bundle_body_slots"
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
