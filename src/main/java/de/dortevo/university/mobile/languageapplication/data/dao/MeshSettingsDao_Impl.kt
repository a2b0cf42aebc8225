package de.dortevo.university.mobile.languageapplication.`data`.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.`data`.entity.MeshSettings

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MeshSettingsDao_Impl(
  __db: RoomDatabase,
) : MeshSettingsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMeshSettings: EntityInsertAdapter<MeshSettings>
  init {
    this.__db = __db
    this.__insertAdapterOfMeshSettings = object : EntityInsertAdapter<MeshSettings>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `mesh_settings` (`id`,`whitelist_enabled`,`autorun_at_hours`,`autorun_at_minutes`,`autorun_as_server`,`autorun_enabled`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MeshSettings) {
        statement.bindLong(1, entity.id)
        val _tmp: Int = if (entity.whitelistEnabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindLong(3, entity.autorunAtHours.toLong())
        statement.bindLong(4, entity.autorunAtMinutes.toLong())
        val _tmp_1: Int = if (entity.autorunAsServer) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.autorunEnabled) 1 else 0
        statement.bindLong(6, _tmp_2.toLong())
      }
    }
  }

  public override fun store(meshSettings: MeshSettings): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfMeshSettings.insert(_connection, meshSettings)
  }

  public override fun fetch(): MeshSettings? {
    val _sql: String = "SELECT * FROM mesh_settings LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfWhitelistEnabled: Int = getColumnIndexOrThrow(_stmt, "whitelist_enabled")
        val _columnIndexOfAutorunAtHours: Int = getColumnIndexOrThrow(_stmt, "autorun_at_hours")
        val _columnIndexOfAutorunAtMinutes: Int = getColumnIndexOrThrow(_stmt, "autorun_at_minutes")
        val _columnIndexOfAutorunAsServer: Int = getColumnIndexOrThrow(_stmt, "autorun_as_server")
        val _columnIndexOfAutorunEnabled: Int = getColumnIndexOrThrow(_stmt, "autorun_enabled")
        val _result: MeshSettings?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpWhitelistEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfWhitelistEnabled).toInt()
          _tmpWhitelistEnabled = _tmp != 0
          val _tmpAutorunAtHours: Int
          _tmpAutorunAtHours = _stmt.getLong(_columnIndexOfAutorunAtHours).toInt()
          val _tmpAutorunAtMinutes: Int
          _tmpAutorunAtMinutes = _stmt.getLong(_columnIndexOfAutorunAtMinutes).toInt()
          val _tmpAutorunAsServer: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAutorunAsServer).toInt()
          _tmpAutorunAsServer = _tmp_1 != 0
          val _tmpAutorunEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAutorunEnabled).toInt()
          _tmpAutorunEnabled = _tmp_2 != 0
          _result = MeshSettings(_tmpId, _tmpWhitelistEnabled, _tmpAutorunAtHours,
              _tmpAutorunAtMinutes, _tmpAutorunAsServer, _tmpAutorunEnabled)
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
