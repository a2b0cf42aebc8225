/*
 * Stores, looks up and deletes translation terms in the translation_terms table, using the
 * RoomDatabase given to the constructor. The constructor builds one insert adapter, and store
 * reuses it for every write. Fetch and delete each prepare their own statement per call and close
 * it in a finally block. Writes run through performBlocking as writable transactions, and the
 * lookup runs read-only, so each method blocks its caller until the database work ends. Fetch and
 * delete match on the same three columns, so delete removes the row fetch returns along with any
 * other row sharing those values.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm
import de.dortevo.university.mobile.languageapplication.data.tools.Converters
import java.util.Date
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TranslationTermDao_Impl(
  __db: RoomDatabase,
) : TranslationTermDao {
  /**
   * Every performBlocking call uses this database reference.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by all store calls; it turns one TranslationTerm into the six
   * bound values of its INSERT.
   */
  private val __insertAdapterOfTranslationTerm: EntityInsertAdapter<TranslationTerm>
  init {
    this.__db = __db
    this.__insertAdapterOfTranslationTerm = object : EntityInsertAdapter<TranslationTerm>() {
      // nullif(?, 0) turns an id of 0 into NULL, so a new entity with id 0 is not stored under key
      // 0. OR REPLACE removes any row that clashes on a unique or primary key and writes the new
      // one in its place, so storing an entity with an existing id overwrites that row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `translation_terms` (`id`,`term`,`translation`,`source_language`,`target_language`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?)"

      // Parameter indexes follow the column list above: 1 id, 2 term, 3 translation, 4
      // source_language, 5 target_language, 6 updated_at. Each nullable string binds SQL NULL when
      // null rather than text.
      protected override fun bind(statement: SQLiteStatement, entity: TranslationTerm) {
        statement.bindLong(1, entity.id)
        val _tmpTerm: String? = entity.term
        if (_tmpTerm == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTerm)
        }
        val _tmpTranslation: String? = entity.translation
        if (_tmpTranslation == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpTranslation)
        }
        val _tmpSourceLanguage: String? = entity.sourceLanguage
        if (_tmpSourceLanguage == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSourceLanguage)
        }
        val _tmpTargetLanguage: String? = entity.targetLanguage
        if (_tmpTargetLanguage == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTargetLanguage)
        }
        // Converters.dateToTimestamp turns the Date into a Long, and fetch reverses this with
        // Converters.fromTimestamp, so the two must stay paired for updated_at to round-trip.
        val _tmp: Long? = Converters.dateToTimestamp(entity.updatedAt)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmp)
        }
      }
    }
  }

  public override fun store(translationTerm: TranslationTerm) {
    // The arguments are database, read-only = false and in-transaction = true, so the insert
    // either completes or is rolled back as a whole.
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfTranslationTerm.insert(_connection, translationTerm)
    }
  }

  public override fun fetch(
    sourceLanguage: String?,
    targetLanguage: String?,
    term: String?,
  ): TranslationTerm? {
    // Matches all three columns with =. Since NULL = NULL is not true in SQL, a null argument
    // finds no row and the call returns null. With no ORDER BY, LIMIT 1 leaves it unspecified
    // which row comes back when several share the same three values.
    val _sql: String =
        "SELECT * FROM translation_terms WHERE source_language=? AND target_language=? AND term=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (sourceLanguage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sourceLanguage)
        }
        _argIndex = 2
        if (targetLanguage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, targetLanguage)
        }
        _argIndex = 3
        if (term == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, term)
        }
        // Columns are found by name in the SELECT * result, so their order in the table does not
        // matter. A renamed or missing column makes getColumnIndexOrThrow throw before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTerm: Int = getColumnIndexOrThrow(_stmt, "term")
        val _columnIndexOfTranslation: Int = getColumnIndexOrThrow(_stmt, "translation")
        val _columnIndexOfSourceLanguage: Int = getColumnIndexOrThrow(_stmt, "source_language")
        val _columnIndexOfTargetLanguage: Int = getColumnIndexOrThrow(_stmt, "target_language")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: TranslationTerm?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTerm: String?
          if (_stmt.isNull(_columnIndexOfTerm)) {
            _tmpTerm = null
          } else {
            _tmpTerm = _stmt.getText(_columnIndexOfTerm)
          }
          val _tmpTranslation: String?
          if (_stmt.isNull(_columnIndexOfTranslation)) {
            _tmpTranslation = null
          } else {
            _tmpTranslation = _stmt.getText(_columnIndexOfTranslation)
          }
          val _tmpSourceLanguage: String?
          if (_stmt.isNull(_columnIndexOfSourceLanguage)) {
            _tmpSourceLanguage = null
          } else {
            _tmpSourceLanguage = _stmt.getText(_columnIndexOfSourceLanguage)
          }
          val _tmpTargetLanguage: String?
          if (_stmt.isNull(_columnIndexOfTargetLanguage)) {
            _tmpTargetLanguage = null
          } else {
            _tmpTargetLanguage = _stmt.getText(_columnIndexOfTargetLanguage)
          }
          // updated_at is read as a nullable Long and passed to Converters.fromTimestamp,
          // mirroring the write path in bind.
          val _tmpUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
          _result = TranslationTerm(_tmpId,_tmpTerm,_tmpTranslation,_tmpSourceLanguage,_tmpTargetLanguage,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override fun delete(
    sourceLanguage: String?,
    targetLanguage: String?,
    term: String?,
  ) {
    // Deletes every row that matches all three values, not only the one fetch would return. A null
    // argument matches nothing, so nothing is deleted.
    val _sql: String =
        "DELETE FROM translation_terms WHERE source_language=? AND target_language=? AND term=?"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (sourceLanguage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, sourceLanguage)
        }
        _argIndex = 2
        if (targetLanguage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, targetLanguage)
        }
        _argIndex = 3
        if (term == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, term)
        }
        // One step runs the DELETE; the number of rows removed is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, because this class calls Converters directly as an object rather than
     * having it supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
