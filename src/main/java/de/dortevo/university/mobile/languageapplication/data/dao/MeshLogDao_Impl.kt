/*
 * Writes and reads log entries in the mesh_log table. Each entry holds an id, a MAC address, a
 * mode, a lifecycle, details, a throwable, a message, a stacktrace and updated_at. store and
 * storeAll share one insert adapter and run inside a write transaction. fetchAll reads every row
 * on a read-only connection and builds one MeshLog per row. The throwable and the stacktrace are
 * kept as text like the other fields, and updated_at goes through Converters between Date and Long
 * in both directions.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.MeshLog
import de.dortevo.university.mobile.languageapplication.data.tools.Converters

import java.util.Date
import kotlin.reflect.KClass

@Suppress("ktlint")
public class MeshLogDao_Impl(
    private val __db: RoomDatabase,
) : MeshLogDao {
    /**
     * Shared by store and storeAll. INSERT OR REPLACE replaces a row that clashes on a unique key,
     * such as one with the same id, instead of raising an error.
     */
    private val __insertAdapterOfMeshLog: EntityInsertAdapter<MeshLog> =
        object : EntityInsertAdapter<MeshLog>() {
            // nullif(?, 0) sends an id of 0 as NULL, so every entry built with id 0 is inserted
            // with NULL in place of the id, while a nonzero id such as 12 is written as given.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `mesh_log` (`id`,`mac_address`,`mode`,`lifecycle`,`details`,`throwable`,`message`,`stacktrace`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: MeshLog,
            ) {
                // Bind positions follow the column list, from 1 for id to 9 for updated_at. Each
                // nullable text field gets bindNull when it is absent.
                statement.bindLong(1, entity.id)
                val _tmpMacAddress: String? = entity.macAddress
                if (_tmpMacAddress == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindText(2, _tmpMacAddress)
                }
                val _tmpMode: String? = entity.mode
                if (_tmpMode == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpMode)
                }
                val _tmpLifecycle: String? = entity.lifecycle
                if (_tmpLifecycle == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindText(4, _tmpLifecycle)
                }
                val _tmpDetails: String? = entity.details
                if (_tmpDetails == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpDetails)
                }
                val _tmpThrowable: String? = entity.throwable
                if (_tmpThrowable == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpThrowable)
                }
                val _tmpMessage: String? = entity.message
                if (_tmpMessage == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpMessage)
                }
                val _tmpStacktrace: String? = entity.stacktrace
                if (_tmpStacktrace == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpStacktrace)
                }
                // The Date is converted before binding, and a null conversion result stores SQL
                // NULL.
                val _tmp: Long? = Converters.dateToTimestamp(entity.updatedAt)
                if (_tmp == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindLong(9, _tmp)
                }
            }
        }

    public override fun store(meshLog: MeshLog) {
        // Runs on a writable connection inside a transaction, with the same flags as the other
        // write methods.
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfMeshLog.insert(_connection, meshLog)
        }
    }

    public override fun storeAll(meshLogs: List<MeshLog>) {
        // The whole list is inserted in one transaction, so an exception partway through also
        // rolls back the rows of the batch written before it.
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfMeshLog.insert(_connection, meshLogs)
        }
    }

    public override fun fetchAll(): List<MeshLog> {
        // The query has no WHERE and no ORDER BY, so every row is returned, in whatever order the
        // database yields them.
        val _sql: String = "SELECT * FROM mesh_log"
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Each column index is resolved by name once before the loop and reused for every
                // row. A missing column throws here, before any row is read.
                val _columnIndexOfId: Int =
                    getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfMacAddress: Int =
                    getColumnIndexOrThrow(_stmt, "mac_address")
                val _columnIndexOfMode: Int =
                    getColumnIndexOrThrow(_stmt, "mode")
                val _columnIndexOfLifecycle: Int =
                    getColumnIndexOrThrow(_stmt, "lifecycle")
                val _columnIndexOfDetails: Int =
                    getColumnIndexOrThrow(_stmt, "details")
                val _columnIndexOfThrowable: Int =
                    getColumnIndexOrThrow(_stmt, "throwable")
                val _columnIndexOfMessage: Int =
                    getColumnIndexOrThrow(_stmt, "message")
                val _columnIndexOfStacktrace: Int =
                    getColumnIndexOrThrow(_stmt, "stacktrace")
                val _columnIndexOfUpdatedAt: Int =
                    getColumnIndexOrThrow(_stmt, "updated_at")
                val _result: MutableList<MeshLog> = mutableListOf()
                // The loop ends when step returns false, so an empty table yields an empty list.
                while (_stmt.step()) {
                    val _item: MeshLog
                    val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
                    val _tmpMacAddress: String?
                    if (_stmt.isNull(_columnIndexOfMacAddress)) {
                        _tmpMacAddress = null
                    } else {
                        _tmpMacAddress = _stmt.getText(_columnIndexOfMacAddress)
                    }
                    val _tmpMode: String?
                    if (_stmt.isNull(_columnIndexOfMode)) {
                        _tmpMode = null
                    } else {
                        _tmpMode = _stmt.getText(_columnIndexOfMode)
                    }
                    val _tmpLifecycle: String?
                    if (_stmt.isNull(_columnIndexOfLifecycle)) {
                        _tmpLifecycle = null
                    } else {
                        _tmpLifecycle = _stmt.getText(_columnIndexOfLifecycle)
                    }
                    val _tmpDetails: String?
                    if (_stmt.isNull(_columnIndexOfDetails)) {
                        _tmpDetails = null
                    } else {
                        _tmpDetails = _stmt.getText(_columnIndexOfDetails)
                    }
                    val _tmpThrowable: String?
                    if (_stmt.isNull(_columnIndexOfThrowable)) {
                        _tmpThrowable = null
                    } else {
                        _tmpThrowable = _stmt.getText(_columnIndexOfThrowable)
                    }
                    val _tmpMessage: String?
                    if (_stmt.isNull(_columnIndexOfMessage)) {
                        _tmpMessage = null
                    } else {
                        _tmpMessage = _stmt.getText(_columnIndexOfMessage)
                    }
                    val _tmpStacktrace: String?
                    if (_stmt.isNull(_columnIndexOfStacktrace)) {
                        _tmpStacktrace = null
                    } else {
                        _tmpStacktrace = _stmt.getText(_columnIndexOfStacktrace)
                    }
                    val _tmpUpdatedAt: Date?
                    val _tmp: Long?
                    if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
                    }
                    // A NULL updated_at reaches Converters as null, and any other stored number is
                    // converted as read.
                    _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
                    // The arguments are passed by position, so they must stay in the order of the
                    // MeshLog constructor's parameters.
                    _item =
                        MeshLog(
                            _tmpId,
                            _tmpMacAddress,
                            _tmpMode,
                            _tmpLifecycle,
                            _tmpDetails,
                            _tmpThrowable,
                            _tmpMessage,
                            _tmpStacktrace,
                            _tmpUpdatedAt,
                        )
                    _result.add(_item)
                }
                return@performBlocking _result
            } finally {
                // Runs even when a read throws, so the statement is always released.
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * Empty, because Converters is called directly as an object rather than declared as a
         * converter type.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
