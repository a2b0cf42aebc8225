/*
 * Reads and writes rows of the keyboards table through a RoomDatabase, turning each row into a
 * Keyboard with an id, language, data and updated_at. Writes use one shared insert adapter or a
 * prepared statement, and performBlocking runs them on a writable connection inside a transaction.
 * Reads run on a read-only connection without a transaction. Every query prepares its statement,
 * binds its arguments, steps through the results and closes the statement in a finally block. On
 * each write and read, Converters turns the updated_at value from a Date into a Long and back.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard
import de.dortevo.university.mobile.languageapplication.data.tools.Converters

import java.util.Date
import kotlin.reflect.KClass

@Suppress("ktlint")
public class KeyboardsDao_Impl(
    private val __db: RoomDatabase,
) : KeyboardsDao {
    /**
     * The DAO builds this adapter once, and store and storeAll both reuse it. With INSERT OR
     * REPLACE, a row that clashes with an existing one on a unique key, such as the same id,
     * replaces that row instead of making the insert fail.
     */
    private val __insertAdapterOfKeyboard: EntityInsertAdapter<Keyboard> =
        object : EntityInsertAdapter<Keyboard>() {
            // nullif(?, 0) turns an id of 0 into NULL in the insert, so an entity with id 0 is not
            // stored under the literal key 0, while any other id, say 7, is written as given.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `keyboards` (`id`,`language`,`data`,`updated_at`) VALUES (nullif(?, 0),?,?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: Keyboard,
            ) {
                // Parameters are bound in the column order of the query: 1 id, 2 language, 3 data,
                // 4 updated_at. A nullable text column that is absent gets bindNull instead of
                // text.
                statement.bindLong(1, entity.id)
                val _tmpLanguage: String? = entity.language
                if (_tmpLanguage == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmpLanguage)
                }
                val _tmpData: String? = entity.data
                if (_tmpData == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpData)
                }
                // The Date goes through Converters first, and SQL NULL is stored only when that
                // conversion yields null.
                val _tmp: Long? = Converters.dateToTimestamp(entity.updatedAt)
                if (_tmp == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindLong(4, _tmp)
                }
            }
        }

    public override fun store(keyboard: Keyboard) {
        // The flags mean read-only false and transaction true, so the single insert runs on a
        // writable connection inside a transaction.
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfKeyboard.insert(_connection, keyboard)
        }
    }

    public override fun storeAll(keyboards: List<Keyboard>) {
        // All keyboards are inserted in one transaction, so if one insert throws, the whole batch
        // rolls back and no part of it stays stored.
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfKeyboard.insert(_connection, keyboards)
        }
    }

    public override fun fetchAll(): List<Keyboard> {
        val _sql: String = "SELECT * FROM keyboards"
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Columns are found by name in the SELECT * result, so the order of columns in the
                // table does not matter. A missing column throws before any row is read.
                val _columnIndexOfId: Int =
                    getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfLanguage: Int =
                    getColumnIndexOrThrow(_stmt, "language")
                val _columnIndexOfData: Int =
                    getColumnIndexOrThrow(_stmt, "data")
                val _columnIndexOfUpdatedAt: Int =
                    getColumnIndexOrThrow(_stmt, "updated_at")
                val _result: MutableList<Keyboard> = mutableListOf()
                // step returns false after the last row, so an empty table yields an empty list,
                // not null.
                while (_stmt.step()) {
                    val _item: Keyboard
                    val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
                    val _tmpLanguage: String?
                    if (_stmt.isNull(_columnIndexOfLanguage)) {
                        _tmpLanguage = null
                    } else {
                        _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
                    }
                    val _tmpData: String?
                    if (_stmt.isNull(_columnIndexOfData)) {
                        _tmpData = null
                    } else {
                        _tmpData = _stmt.getText(_columnIndexOfData)
                    }
                    val _tmpUpdatedAt: Date?
                    val _tmp: Long?
                    if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
                    }
                    // A NULL updated_at reaches Converters as null. Any stored number, including
                    // the 0 written by resetUpdatedAt, is converted as read.
                    _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
                    _item =
                        Keyboard(
                            _tmpId,
                            _tmpLanguage,
                            _tmpData,
                            _tmpUpdatedAt,
                        )
                    _result.add(_item)
                }
                return@performBlocking _result
            } finally {
                // Closing in finally releases the statement even when a column lookup or a read
                // throws.
                _stmt.close()
            }
        }
    }

    public override fun fetchByLanguage(language: String?): Keyboard? {
        // There is no ORDER BY, so when several rows share a language, LIMIT 1 returns whichever
        // matching row the database yields first.
        val _sql: String = "SELECT * FROM keyboards WHERE language=? LIMIT 1"
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // A null language binds NULL, and language=NULL is never true in SQL. A null
                // argument therefore returns null; it does not match rows that have no language.
                if (language == null) {
                    _stmt.bindNull(1)
                } else {
                    _stmt.bindText(1, language)
                }
                val _columnIndexOfId: Int =
                    getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfLanguage: Int =
                    getColumnIndexOrThrow(_stmt, "language")
                val _columnIndexOfData: Int =
                    getColumnIndexOrThrow(_stmt, "data")
                val _columnIndexOfUpdatedAt: Int =
                    getColumnIndexOrThrow(_stmt, "updated_at")
                val _result: Keyboard?
                if (_stmt.step()) {
                    val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
                    val _tmpLanguage: String?
                    if (_stmt.isNull(_columnIndexOfLanguage)) {
                        _tmpLanguage = null
                    } else {
                        _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
                    }
                    val _tmpData: String?
                    if (_stmt.isNull(_columnIndexOfData)) {
                        _tmpData = null
                    } else {
                        _tmpData = _stmt.getText(_columnIndexOfData)
                    }
                    val _tmpUpdatedAt: Date?
                    val _tmp: Long?
                    if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
                    }
                    _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
                    _result =
                        Keyboard(
                            _tmpId,
                            _tmpLanguage,
                            _tmpData,
                            _tmpUpdatedAt,
                        )
                } else {
                    _result = null
                }
                return@performBlocking _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun deleteAll() {
        // Removes every row with one statement inside a write transaction.
        val _sql: String = "DELETE FROM keyboards"
        performBlocking(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun deleteByLanguage(language: String?) {
        val _sql: String = "DELETE FROM keyboards WHERE language=?"
        performBlocking(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // As in fetchByLanguage, a null language matches no row, so nothing is deleted.
                if (language == null) {
                    _stmt.bindNull(1)
                } else {
                    _stmt.bindText(1, language)
                }
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun resetUpdatedAt() {
        // Sets updated_at to 0 on every row, replacing any NULL or earlier timestamp in that
        // column.
        val _sql: String = "UPDATE keyboards SET updated_at=0"
        performBlocking(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Returns an empty list, because Converters is called directly as an object here and is
         * not declared as a required converter type.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
