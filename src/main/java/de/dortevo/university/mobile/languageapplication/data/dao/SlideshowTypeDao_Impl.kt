/*
 * Maps rows of the slideshow_types table, which pair a slideshow id with an optional type string,
 * to and from SlideshowType objects, and reads content-unit id and type pairs joined from
 * content_units. Each public method runs its SQL through performBlocking on the shared
 * RoomDatabase. Writes run inside a transaction through one reusable insert adapter, while reads
 * run read-only without a transaction. Every read prepares a statement, binds its arguments, steps
 * through the rows and closes the statement in a finally block, so a failed read does not leave
 * the statement open.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitIdSlideshowType
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SlideshowTypeDao_Impl(
    __db: RoomDatabase,
) : SlideshowTypeDao() {
    /**
     * Database handle shared by every method; each call borrows a connection from it through
     * performBlocking.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by store and storeAll, so both write with the same SQL and the
     * same binding rules.
     */
    private val __insertAdapterOfSlideshowType: EntityInsertAdapter<SlideshowType>

    init {
        this.__db = __db
        // INSERT OR REPLACE means a row that clashes with an existing key is overwritten instead
        // of raising a constraint error, so storing the same entity twice leaves one row.
        this.__insertAdapterOfSlideshowType = object : EntityInsertAdapter<SlideshowType>() {
            protected override fun createQuery(): String =
                "INSERT OR REPLACE INTO `slideshow_types` (`slideshow_id`,`type`) VALUES (?,?)"

            // Binding indexes are 1-based and follow the column order in createQuery; a null type
            // is written as SQL NULL rather than as text.
            protected override fun bind(statement: SQLiteStatement, entity: SlideshowType) {
                statement.bindLong(index = 1, value = entity.slideshowId)
                val _tmptype: String? = entity.type
                if (_tmptype == null) {
                    statement.bindNull(index = 2)
                } else {
                    statement.bindText(index = 2, value = _tmptype)
                }
            }
        }
    }

    public override fun store(slideshowType: SlideshowType?) {
        performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
            __insertAdapterOfSlideshowType.insert(_connection, slideshowType)
        }
    }

    /**
     * The whole list is inserted inside one transaction opened by performBlocking, not in one
     * transaction per element.
     */
    public override fun storeAll(slideshowTypes: List<SlideshowType>?) {
        performBlocking(db = __db, isReadOnly = false, inTransaction = true) { _connection ->
            __insertAdapterOfSlideshowType.insert(_connection, slideshowTypes)
        }
    }

    /**
     * Builds the IN clause at call time with one placeholder per id. For example, ids [3, null, 7]
     * give "IN (?,?,?)" bound to 3, NULL and 7. Because NULL never compares equal in SQL, a null
     * id matches no row. A null list gets a single placeholder bound to NULL and so returns an
     * empty list.
     */
    public override fun fetchBySlideshowId(slideshowIds: List<Long?>?): List<SlideshowType> {
        val _stmtBuilder: StringBuilder = StringBuilder()
        _stmtBuilder.append("SELECT * FROM slideshow_types WHERE slideshow_id IN (")
        val _inputSize: Int = if (slideshowIds == null) 1 else slideshowIds.size
        appendPlaceholders(builder = _stmtBuilder, count = _inputSize)
        _stmtBuilder.append(")")
        val _sql: String = _stmtBuilder.toString()
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Starts at 1 and advances once per list element, so every id lands on its own
                // placeholder in the same order as the list.
                var _argIndex: Int = 1
                if (slideshowIds == null) {
                    _stmt.bindNull(index = _argIndex)
                } else {
                    for (_item: Long? in slideshowIds) {
                        if (_item == null) {
                            _stmt.bindNull(index = _argIndex)
                        } else {
                            _stmt.bindLong(index = _argIndex, value = _item)
                        }
                        _argIndex++
                    }
                }
                // Columns are looked up by name because SELECT * does not fix their positions in
                // the code; a missing column throws instead of reading the wrong field.
                val _columnIndexOfSlideshowId: Int = getColumnIndexOrThrow(_stmt, "slideshow_id")
                val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
                val _result: MutableList<SlideshowType> = mutableListOf()
                // Each step moves to the next row, and a query with no matches returns an empty
                // list.
                while (_stmt.step()) {
                    val _item_1: SlideshowType
                    val _tmpSlideshowId: Long
                    _tmpSlideshowId = _stmt.getLong(_columnIndexOfSlideshowId)
                    val _tmpType: String?
                    if (_stmt.isNull(_columnIndexOfType)) {
                        _tmpType = null
                    } else {
                        _tmpType = _stmt.getText(_columnIndexOfType)
                    }
                    _item_1 = SlideshowType(_tmpSlideshowId, _tmpType)
                    _result.add(_item_1)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reads columns by position, 0 for the id and 1 for the type, which is safe because the select
     * list names exactly these two columns in this order.
     */
    public override fun fetchAllContentUnitIdsSlideshowTypes(): List<ContentUnitIdSlideshowType> {
        // The INNER JOIN skips content units that have no slideshow_types row. DISTINCT returns
        // each pair of id and type once, even when type rows repeat.
        val _sql: String =
            "SELECT DISTINCT content_units.id, slideshow_types.type FROM content_units INNER JOIN slideshow_types ON slideshow_types.slideshow_id=content_units.slideshow_id WHERE content_units.slideshow_id IS NOT NULL"
        return performBlocking(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: MutableList<ContentUnitIdSlideshowType> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ContentUnitIdSlideshowType
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(0)
                    val _tmpType: String?
                    if (_stmt.isNull(1)) {
                        _tmpType = null
                    } else {
                        _tmpType = _stmt.getText(1)
                    }
                    _item = ContentUnitIdSlideshowType(_tmpId, _tmpType)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists no type converters, since every column here is bound and read as a plain long or text
     * value.
     */
    public companion object {
        public val requiredConverters: List<KClass<*>>
            get() = emptyList()
    }
}
