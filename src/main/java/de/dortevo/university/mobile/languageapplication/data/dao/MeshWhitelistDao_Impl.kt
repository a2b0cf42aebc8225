package de.dortevo.university.mobile.languageapplication.`data`.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.`data`.entity.MeshWhitelist

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MeshWhitelistDao_Impl(
  __db: RoomDatabase,
) : MeshWhitelistDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMeshWhitelist: EntityInsertAdapter<MeshWhitelist>

  private val __deleteAdapterOfMeshWhitelist: EntityDeleteOrUpdateAdapter<MeshWhitelist>
  init {
    this.__db = __db
    this.__insertAdapterOfMeshWhitelist = object : EntityInsertAdapter<MeshWhitelist>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `mesh_whitelist` (`mac_address`,`name`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MeshWhitelist) {
        statement.bindText(1, entity.macAddress)
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpName)
        }
      }
    }
    this.__deleteAdapterOfMeshWhitelist = object : EntityDeleteOrUpdateAdapter<MeshWhitelist>() {
      protected override fun createQuery(): String =
          "DELETE FROM `mesh_whitelist` WHERE `mac_address` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MeshWhitelist) {
        statement.bindText(1, entity.macAddress)
      }
    }
  }

  public override fun store(meshWhitelist: MeshWhitelist): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfMeshWhitelist.insert(_connection, meshWhitelist)
  }

  public override fun delete(meshWhitelist: MeshWhitelist): Unit = performBlocking(__db, false,
      true) { _connection ->
    __deleteAdapterOfMeshWhitelist.handle(_connection, meshWhitelist)
  }

  public override fun fetchAll(): List<MeshWhitelist> {
    val _sql: String = "SELECT * FROM mesh_whitelist"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMacAddress: Int = getColumnIndexOrThrow(_stmt, "mac_address")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<MeshWhitelist> = mutableListOf()
        while (_stmt.step()) {
          val _item: MeshWhitelist
          val _tmpMacAddress: String
          _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          _item = MeshWhitelist(_tmpMacAddress, _tmpName)
          _result.add(_item)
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
