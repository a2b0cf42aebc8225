/*
 * Stores and reads rows of the virtual_money table, each pairing a user id string with a double
 * value. The init block builds one insert adapter that all store calls reuse. Writes run on a
 * writable connection inside a transaction. One-shot reads use a read-only connection and block
 * the caller. The observable read re-runs its query when the virtual_money table changes. Every
 * read prepares a statement, binds the argument, maps columns by name and closes the statement in
 * a finally block.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.rxjava3.RxRoom
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney

import io.reactivex.rxjava3.core.Observable

import kotlin.reflect.KClass

@Suppress("ktlint")
public class VirtualMoneyDao_Impl(
  __db: RoomDatabase,
) : VirtualMoneyDao {
  private val __db: RoomDatabase

  /**
   * Supplies the insert SQL through createQuery and fills its placeholders through bind for each
   * stored entity.
   */
  private val __insertAdapterOfVirtualMoney: EntityInsertAdapter<VirtualMoney>
  init {
    this.__db = __db
    this.__insertAdapterOfVirtualMoney = object : EntityInsertAdapter<VirtualMoney>() {
      // With OR REPLACE, a row whose key clashes with an existing row replaces that row, so store
      // acts as an upsert instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `virtual_money` (`user_id`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VirtualMoney) {
        // Indexes 1 and 2 follow the column order in the query: user_id first, then value.
        statement.bindText(1, entity.userId)
        statement.bindDouble(2, entity.value)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction and blocks the calling thread until the
   * insert finishes.
   */
  public override fun store(virtualMoney: VirtualMoney): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfVirtualMoney.insert(_connection, virtualMoney)
  }

  /**
   * Returns null when no row matches. A null userId binds SQL NULL, and since user_id=NULL is
   * never true, that call also returns null.
   */
  public override fun fetchByUserId(userId: String?): VirtualMoney? {
    val _sql: String = "SELECT * FROM virtual_money WHERE user_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // Looks up column positions by name because the query uses SELECT *. Throws if either
        // column is missing.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: VirtualMoney?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpValue: Double
          _tmpValue = _stmt.getDouble(_columnIndexOfValue)
          _result = VirtualMoney(_tmpUserId,_tmpValue)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally frees the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  /**
   * Steps through rows until step() returns false, so an empty table gives an empty list.
   */
  public override fun fetchAll(): List<VirtualMoney> {
    val _sql: String = "SELECT * FROM virtual_money"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<VirtualMoney> = mutableListOf()
        while (_stmt.step()) {
          val _item: VirtualMoney
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpValue: Double
          _tmpValue = _stmt.getDouble(_columnIndexOfValue)
          _item = VirtualMoney(_tmpUserId,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same query and mapping as fetchByUserId, but RxRoom re-runs it each time the listed
   * virtual_money table is invalidated.
   */
  public override fun fetchByUserIdObservable(userId: String?): Observable<VirtualMoney> {
    val _sql: String = "SELECT * FROM virtual_money WHERE user_id=? LIMIT 1"
    return RxRoom.createObservable(__db, false, arrayOf("virtual_money")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: VirtualMoney?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpValue: Double
          _tmpValue = _stmt.getDouble(_columnIndexOfValue)
          _result = VirtualMoney(_tmpUserId,_tmpValue)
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
    /**
     * Returns an empty list because both columns map straight to String and Double.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
