/*
 * Persists and reads avatar_offline_bundles rows, which carry an asset id, an optional title and
 * content URL, an installed flag and an optional creation date. The insert adapter built in init
 * turns each field into a SQL value: nullable strings become NULL or text, the Boolean becomes 1
 * or 0, and the Date goes through Converters. fetch reverses each of these steps for the first row
 * it finds. Writes run inside a transaction and reads run read-only, and every prepared statement
 * is closed in finally.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle
import de.dortevo.university.mobile.languageapplication.data.tools.Converters

import java.util.Date

import kotlin.reflect.KClass

public class AvatarOfflineBundleDao_Impl(
  __db: RoomDatabase,
) : AvatarOfflineBundleDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfAvatarOfflineBundle: EntityInsertAdapter<AvatarOfflineBundle>

  init {
    this.__db = __db
    this.__insertAdapterOfAvatarOfflineBundle = object : EntityInsertAdapter<AvatarOfflineBundle>()
        {
      // Unlike the body item and slot tables, id is bound as given with no nullif, so an id of 0
      // is stored as 0. OR REPLACE overwrites any row that clashes on a key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `avatar_offline_bundles` (`id`,`asset_id`,`title`,`content_url`,`installed`,`created_at`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AvatarOfflineBundle) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.assetId)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTitle)
        }
        val _tmpContentUrl: String? = entity.contentUrl
        if (_tmpContentUrl == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpContentUrl)
        }
        // installed is stored as an integer, with true as 1 and false as 0.
        val _tmp: Int = if (entity.installed) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        // A null from Converters.dateToTimestamp is bound as SQL NULL; otherwise the Long goes to
        // column 6.
        val _tmp_1: Long? = Converters.dateToTimestamp(entity.createdAt)
        if (_tmp_1 == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp_1)
        }
      }
    }
  }

  public override fun store(avatarOfflineBundle: AvatarOfflineBundle): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfAvatarOfflineBundle.insert(_connection, avatarOfflineBundle)
  }

  /**
   * Returns the first row SQLite yields, or null when the table is empty. The query has no ORDER
   * BY, so SQLite decides which row is first.
   */
  public override fun fetch(): AvatarOfflineBundle? {
    val _sql: String = "SELECT * FROM avatar_offline_bundles LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAssetId: Int = getColumnIndexOrThrow(_stmt, "asset_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContentUrl: Int = getColumnIndexOrThrow(_stmt, "content_url")
        val _columnIndexOfInstalled: Int = getColumnIndexOrThrow(_stmt, "installed")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _result: AvatarOfflineBundle?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAssetId: Long
          _tmpAssetId = _stmt.getLong(_columnIndexOfAssetId)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpContentUrl: String?
          if (_stmt.isNull(_columnIndexOfContentUrl)) {
            _tmpContentUrl = null
          } else {
            _tmpContentUrl = _stmt.getText(_columnIndexOfContentUrl)
          }
          val _tmpInstalled: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, so a stored 2 or -1 also counts as installed.
          _tmp = _stmt.getLong(_columnIndexOfInstalled).toInt()
          _tmpInstalled = _tmp != 0
          val _tmpCreatedAt: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          _tmpCreatedAt = Converters.fromTimestamp(_tmp_1)
          _result = AvatarOfflineBundle(_tmpId,_tmpAssetId,_tmpTitle,_tmpContentUrl,_tmpInstalled,_tmpCreatedAt)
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
   * Clears every bundle row. This call leaves the body item and slot tables untouched, since they
   * are separate tables.
   */
  public override fun deleteAll(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM avatar_offline_bundles"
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
