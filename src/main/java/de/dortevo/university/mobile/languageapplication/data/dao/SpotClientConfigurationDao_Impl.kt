/*
 * Persists connection settings for named clients in the spot_client_configuration table: a name,
 * an optional ip, features and options text, and a connected flag stored as 1 or 0. Writes go
 * through an insert-or-replace adapter and a delete adapter that matches rows by name only. Two
 * UPDATE statements clear the flag for one client or for all of them. Reads fetch the single
 * connected client, all disconnected clients or every client, and each builds
 * SpotClientConfiguration objects field by field. Every call runs through performBlocking on the
 * shared RoomDatabase: writes run in a transaction and reads run read-only, and each statement is
 * closed in a finally block.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SpotClientConfigurationDao_Impl(
    __db: RoomDatabase,
) : SpotClientConfigurationDao {
    /**
     * Database handle shared by every method; connections are borrowed from it for each call
     * through performBlocking.
     */
    private val __db: RoomDatabase

    /**
     * Created once in init and reused by store, so every insert uses the same SQL and binding
     * order.
     */
    private val __insertAdapterOfSpotClientConfiguration: EntityInsertAdapter<SpotClientConfiguration>

    /**
     * Created once in init and reused by delete; it binds only the name, so the other fields of
     * the passed object do not affect which row is removed.
     */
    private val __deleteAdapterOfSpotClientConfiguration: EntityDeleteOrUpdateAdapter<SpotClientConfiguration>

    init {
        this.__db = __db
        // OR REPLACE makes a conflicting insert overwrite the existing row, so calling store again
        // for a client updates its settings, including its connected flag.
        this.__insertAdapterOfSpotClientConfiguration = object : EntityInsertAdapter<SpotClientConfiguration>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `spot_client_configuration` (`name`,`ip`,`features`,`options`,`connected`) VALUES (?,?,?,?,?)"

            // Binds the five values in the column order of createQuery, starting at index 1. The
            // name is bound as text without a null check, while ip, features and options become
            // SQL NULL when they are null.
            protected override fun bind(statement: SQLiteStatement, entity: SpotClientConfiguration) {
                statement.bindText(index = 1, value = entity.name)
                val _tmpIp: String? = entity.ip
                if (_tmpIp == null) {
                    statement.bindNull(index = 2)
                } else {
                    statement.bindText(index = 2, value = _tmpIp)
                }
                val _tmpFeatures: String? = entity.features
                if (_tmpFeatures == null) {
                    statement.bindNull(index = 3)
                } else {
                    statement.bindText(index = 3, value = _tmpFeatures)
                }
                val _tmpOptions: String? = entity.options
                if (_tmpOptions == null) {
                    statement.bindNull(index = 4)
                } else {
                    statement.bindText(index = 4, value = _tmpOptions)
                }
                // The Boolean is stored as an integer, true as 1 and false as 0, which is what the
                // connected=1 and connected=0 filters in the reads below expect.
                val _tmp: Int = if (entity.connected) 1 else 0
                statement.bindLong(index = 5, value = _tmp.toLong())
            }
        }
        // The DELETE removes every row whose name equals the entity's name; when no row has that
        // name, nothing changes.
        this.__deleteAdapterOfSpotClientConfiguration = object : EntityDeleteOrUpdateAdapter<SpotClientConfiguration>()
            {
            protected override fun createQuery(): String =
                "DELETE FROM `spot_client_configuration` WHERE `name` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: SpotClientConfiguration) {
                statement.bindText(index = 1, value = entity.name)
            }
        }
    }

    public override fun store(spotClientConfiguration: SpotClientConfiguration?) {
        performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
            __insertAdapterOfSpotClientConfiguration.insert(_connection, spotClientConfiguration)
        }
    }

    /**
     * Runs the delete adapter inside a write transaction. Only the name of the passed
     * configuration is used to pick the row.
     */
    public override fun delete(spotClientConfiguration: SpotClientConfiguration?) {
        performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
            __deleteAdapterOfSpotClientConfiguration.handle(_connection, spotClientConfiguration)
        }
    }

    /**
     * Returns at most one client whose flag is 1, or null when none is connected. Without an ORDER
     * BY, if several rows have connected=1 the row returned is simply whichever one SQLite yields
     * first.
     */
    public override fun fetchConnected(): SpotClientConfiguration? {
        val _sql: String = "SELECT * FROM spot_client_configuration WHERE connected=1 LIMIT 1"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Columns are resolved by name, because SELECT * does not fix their positions; a
                // missing column throws rather than mapping the wrong field.
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfIp: Int = getColumnIndexOrThrow(_stmt, "ip")
                val _columnIndexOfFeatures: Int = getColumnIndexOrThrow(_stmt, "features")
                val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
                val _columnIndexOfConnected: Int = getColumnIndexOrThrow(_stmt, "connected")
                val _result: SpotClientConfiguration?
                if (_stmt.step()) {
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpIp: String?
                    if (_stmt.isNull(_columnIndexOfIp)) {
                        _tmpIp = null
                    } else {
                        _tmpIp = _stmt.getText(_columnIndexOfIp)
                    }
                    val _tmpFeatures: String?
                    if (_stmt.isNull(_columnIndexOfFeatures)) {
                        _tmpFeatures = null
                    } else {
                        _tmpFeatures = _stmt.getText(_columnIndexOfFeatures)
                    }
                    val _tmpOptions: String?
                    if (_stmt.isNull(_columnIndexOfOptions)) {
                        _tmpOptions = null
                    } else {
                        _tmpOptions = _stmt.getText(_columnIndexOfOptions)
                    }
                    val _tmpConnected: Boolean
                    val _tmp: Int
                    // The flag is read as a long and any nonzero value counts as connected, so a
                    // stored 1 comes back as true and a stored 0 as false.
                    _tmp = _stmt.getLong(_columnIndexOfConnected).toInt()
                    _tmpConnected = _tmp != 0
                    _result =
                        SpotClientConfiguration(_tmpName, _tmpIp, _tmpFeatures, _tmpOptions, _tmpConnected)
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
     * Matches rows whose flag is exactly 0. Together with fetchConnected, this splits every row
     * written by store, because store only ever writes 1 or 0.
     */
    public override fun fetchAllNotConnected(): List<SpotClientConfiguration> {
        val _sql: String = "SELECT * FROM spot_client_configuration WHERE connected=0"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfIp: Int = getColumnIndexOrThrow(_stmt, "ip")
                val _columnIndexOfFeatures: Int = getColumnIndexOrThrow(_stmt, "features")
                val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
                val _columnIndexOfConnected: Int = getColumnIndexOrThrow(_stmt, "connected")
                val _result: MutableList<SpotClientConfiguration> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SpotClientConfiguration
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpIp: String?
                    if (_stmt.isNull(_columnIndexOfIp)) {
                        _tmpIp = null
                    } else {
                        _tmpIp = _stmt.getText(_columnIndexOfIp)
                    }
                    val _tmpFeatures: String?
                    if (_stmt.isNull(_columnIndexOfFeatures)) {
                        _tmpFeatures = null
                    } else {
                        _tmpFeatures = _stmt.getText(_columnIndexOfFeatures)
                    }
                    val _tmpOptions: String?
                    if (_stmt.isNull(_columnIndexOfOptions)) {
                        _tmpOptions = null
                    } else {
                        _tmpOptions = _stmt.getText(_columnIndexOfOptions)
                    }
                    val _tmpConnected: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfConnected).toInt()
                    _tmpConnected = _tmp != 0
                    _item =
                        SpotClientConfiguration(_tmpName, _tmpIp, _tmpFeatures, _tmpOptions, _tmpConnected)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns every stored client whatever its flag, in the order SQLite yields them, and an empty
     * list when the table has no rows.
     */
    public override fun fetchAll(): List<SpotClientConfiguration> {
        val _sql: String = "SELECT * FROM spot_client_configuration"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfIp: Int = getColumnIndexOrThrow(_stmt, "ip")
                val _columnIndexOfFeatures: Int = getColumnIndexOrThrow(_stmt, "features")
                val _columnIndexOfOptions: Int = getColumnIndexOrThrow(_stmt, "options")
                val _columnIndexOfConnected: Int = getColumnIndexOrThrow(_stmt, "connected")
                val _result: MutableList<SpotClientConfiguration> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SpotClientConfiguration
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpIp: String?
                    if (_stmt.isNull(_columnIndexOfIp)) {
                        _tmpIp = null
                    } else {
                        _tmpIp = _stmt.getText(_columnIndexOfIp)
                    }
                    val _tmpFeatures: String?
                    if (_stmt.isNull(_columnIndexOfFeatures)) {
                        _tmpFeatures = null
                    } else {
                        _tmpFeatures = _stmt.getText(_columnIndexOfFeatures)
                    }
                    val _tmpOptions: String?
                    if (_stmt.isNull(_columnIndexOfOptions)) {
                        _tmpOptions = null
                    } else {
                        _tmpOptions = _stmt.getText(_columnIndexOfOptions)
                    }
                    val _tmpConnected: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(_columnIndexOfConnected).toInt()
                    _tmpConnected = _tmp != 0
                    _item =
                        SpotClientConfiguration(_tmpName, _tmpIp, _tmpFeatures, _tmpOptions, _tmpConnected)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Clears the flag but keeps the row, so the client moves from fetchConnected to
     * fetchAllNotConnected. An unknown name changes nothing. A null name is bound as NULL, and
     * name=NULL is never true in SQL, so that call also updates no row.
     */
    public override fun disconnect(name: String?) {
        val _sql: String = "UPDATE spot_client_configuration SET connected=0 WHERE name=?"
        performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                if (name == null) {
                    _stmt.bindNull(index = _argIndex)
                } else {
                    _stmt.bindText(index = _argIndex, value = name)
                }
                // Executing the UPDATE needs only one step; the number of changed rows is not
                // read, so the caller cannot tell whether a row matched.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Sets the flag to 0 on every row inside one transaction, after which fetchConnected returns
     * null until a client is stored as connected again.
     */
    public override fun disconnectAll() {
        val _sql: String = "UPDATE spot_client_configuration SET connected=0"
        performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists no type converters, since the Boolean flag is converted to 1 or 0 by hand and all
     * other columns are text.
     */
    public companion object {
        public val requiredConverters: List<KClass<*>>
            get() = emptyList()
    }
}
