/*
 * Stores and reads tagged records, each holding an optional version and content URL, in the
 * consumer_kit_wrapper table through Room. store upserts a record through an insert adapter built
 * in init, fetch finds one record by tag, and deleteAll clears the table. Each call blocks on the
 * shared RoomDatabase, with writes run inside a transaction. tag is bound and read as non-null
 * text, while version and content_url may be NULL.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper
import kotlin.reflect.KClass

public class ConsumerKitWrapperDao_Impl(
  __db: RoomDatabase,
) : ConsumerKitWrapperDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfConsumerKitWrapper: EntityInsertAdapter<ConsumerKitWrapper>

  init {
    this.__db = __db
    this.__insertAdapterOfConsumerKitWrapper = object : EntityInsertAdapter<ConsumerKitWrapper>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `consumer_kit_wrapper` (`tag`,`version`,`content_url`) VALUES (?,?,?)"

      // tag is a non-null String and is bound directly. version and contentUrl get an explicit
      // NULL when absent, so a record stored without a URL reads back with contentUrl null.
      protected override fun bind(statement: SQLiteStatement, entity: ConsumerKitWrapper) {
        statement.bindText(1, entity.tag)
        val _tmpVersion: String? = entity.version
        if (_tmpVersion == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpVersion)
        }
        val _tmpContentUrl: String? = entity.contentUrl
        if (_tmpContentUrl == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpContentUrl)
        }
      }
    }
  }

  public override fun store(consumerKitWrapper: ConsumerKitWrapper?): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfConsumerKitWrapper.insert(_connection, consumerKitWrapper)
  }

  /**
   * Runs read-only. It returns the first record whose tag matches, or null when none does.
   */
  public override fun fetch(tag: String?): ConsumerKitWrapper? = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM consumer_kit_wrapper WHERE tag=? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // A null tag binds NULL. In SQL, tag=NULL is never true, so fetch(null) always returns null.
      if (tag == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, tag)
      }
      val _columnIndexOfTag: Int = getColumnIndexOrThrow(_stmt, "tag")
      val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
      val _columnIndexOfContentUrl: Int = getColumnIndexOrThrow(_stmt, "content_url")
      val _result: ConsumerKitWrapper?
      if (_stmt.step()) {
        val _tmpTag: String
        // tag is read without a NULL check, because the entity holds it as a non-null String.
        _tmpTag = _stmt.getText(_columnIndexOfTag)
        val _tmpVersion: String?
        if (_stmt.isNull(_columnIndexOfVersion)) {
          _tmpVersion = null
        } else {
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
        }
        val _tmpContentUrl: String?
        if (_stmt.isNull(_columnIndexOfContentUrl)) {
          _tmpContentUrl = null
        } else {
          _tmpContentUrl = _stmt.getText(_columnIndexOfContentUrl)
        }
        // The constructor order, tag then version then content URL, matches the column order bound
        // in store.
        _result = ConsumerKitWrapper(_tmpTag,_tmpVersion,_tmpContentUrl)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Deletes every record inside a write transaction. One step() executes the statement.
   */
  public override fun deleteAll(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM consumer_kit_wrapper"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
