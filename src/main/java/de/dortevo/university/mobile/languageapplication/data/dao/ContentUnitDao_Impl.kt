/*
 * Maps rows of the content_units table, plus single rows of chapters and subjects, to and from
 * entity objects by running SQL on connections from a Room database. Every method goes through
 * performBlocking: the four write methods run read-write inside a transaction, while the fetch
 * methods take a read-only connection with no transaction. Writes go through three adapter objects
 * that are built once in init and reused for every call. Each adapter binds an entity's fields to
 * numbered SQL parameters. Reads prepare a statement, look up each column by name, step through
 * the rows and rebuild entities, and always close the statement in a finally block. Date columns
 * are stored as nullable longs and pass through Converters in both directions.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit
import de.dortevo.university.mobile.languageapplication.data.entity.Subject
import de.dortevo.university.mobile.languageapplication.data.tools.Converters

import java.util.Date

import kotlin.reflect.KClass

/**
 * The suppressed warnings only silence diagnostics about casts and deprecated or to-be-removed
 * library calls; they do not change what the code does.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ContentUnitDao_Impl(
  __db: RoomDatabase,
) : ContentUnitDao() {
  /**
   * Source of connections and transactions for every call, held for the life of this object.
   */
  private val __db: RoomDatabase

  /**
   * Builds the INSERT OR REPLACE statement used by store; it holds no per-call state, so one
   * instance serves all calls.
   */
  private val __insertAdapterOfContentUnit: EntityInsertAdapter<ContentUnit>

  /**
   * Matches rows on id alone, so the other fields of the entity passed to delete need not be
   * current.
   */
  private val __deleteAdapterOfContentUnit: EntityDeleteOrUpdateAdapter<ContentUnit>

  /**
   * Rewrites every column of the row whose id matches the entity passed to update.
   */
  private val __updateAdapterOfContentUnit: EntityDeleteOrUpdateAdapter<ContentUnit>
  /**
   * The constructor parameter has the same name as the property, so the property is reached
   * through this. The adapters must exist before any write method runs, and the init block
   * guarantees that.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfContentUnit = ContentUnitDao_Impl.InsertAdapterOfContentUnit()
    this.__deleteAdapterOfContentUnit = ContentUnitDao_Impl.DeleteAdapterOfContentUnit()
    this.__updateAdapterOfContentUnit = ContentUnitDao_Impl.UpdateAdapterOfContentUnit()
  }

  /**
   * Inserts inside a write transaction. Because the statement uses OR REPLACE with nullif(?, 0),
   * an entity with id 0 gets a new key from SQLite, while an entity with id 42 replaces any
   * existing row 42 completely. The key that SQLite assigns is not returned, so a caller that
   * needs it must read it back.
   */
  public override fun store(contentUnit: ContentUnit) {
    // false means not read-only and true means run inside a transaction, so the write commits only
    // if the block finishes without throwing.
    performBlocking(__db, false, true) { _connection ->
      this@ContentUnitDao_Impl.__insertAdapterOfContentUnit.insert(_connection, contentUnit)
    }
  }

  /**
   * Deletes the row whose id equals contentUnit.id. If no such row exists, nothing changes and no
   * error is raised, because the count of affected rows from handle is discarded.
   */
  public override fun delete(contentUnit: ContentUnit) {
    performBlocking(__db, false, true) { _connection ->
      this@ContentUnitDao_Impl.__deleteAdapterOfContentUnit.handle(_connection, contentUnit)
    }
  }

  /**
   * Writes all fields of contentUnit over the stored row with the same id. A missing row makes
   * this a silent no-op. A constraint violation aborts the statement and throws, and the
   * surrounding transaction then does not commit.
   */
  public override fun update(contentUnit: ContentUnit) {
    performBlocking(__db, false, true) { _connection ->
      this@ContentUnitDao_Impl.__updateAdapterOfContentUnit.handle(_connection, contentUnit)
    }
  }

  /**
   * Runs the base class's keep inside one read-write transaction, so the writes it performs
   * through this database share that transaction. Either they all commit or, if one throws, none
   * do. The connection handed to the block is not passed on.
   */
  public override fun keep(contentUnit: ContentUnit) {
    performBlocking(__db, false, true) { _connection ->
      super@ContentUnitDao_Impl.keep(contentUnit)
    }
  }

  /**
   * Returns the unit with the given id, or null when none exists. LIMIT 1 means step() can find at
   * most one row.
   */
  public override fun fetchById(id: Long): ContentUnit? {
    val _sql: String = "SELECT * FROM content_units WHERE id=? LIMIT 1"
    // true, false: a read-only connection with no transaction, since a single SELECT needs
    // neither.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the prepared statement on every path, including when a column
      // lookup or a read throws. Without it, the statement would stay open on the connection.
      try {
        // SQL parameters are numbered from 1, so the single id placeholder is index 1.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // Column positions are looked up by name once, before stepping, because SELECT * fixes no
        // order that this code relies on. getColumnIndexOrThrow throws if the result lacks any of
        // these columns. A schema that drops or renames one therefore fails here instead of
        // returning a half-filled entity.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChapterId: Int = getColumnIndexOrThrow(_stmt, "chapter_id")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfActivityId: Int = getColumnIndexOrThrow(_stmt, "activity_id")
        val _columnIndexOfStorylineId: Int = getColumnIndexOrThrow(_stmt, "storyline_id")
        val _columnIndexOfSlideshowId: Int = getColumnIndexOrThrow(_stmt, "slideshow_id")
        val _columnIndexOfPreviewImageId: Int = getColumnIndexOrThrow(_stmt, "preview_image_id")
        val _columnIndexOfContentUrl: Int = getColumnIndexOrThrow(_stmt, "content_url")
        val _columnIndexOfZippedContentUrl: Int = getColumnIndexOrThrow(_stmt, "zipped_content_url")
        val _columnIndexOfZippedContentUrlSize: Int = getColumnIndexOrThrow(_stmt,
            "zipped_content_url_size")
        val _columnIndexOfAiInitialQuestion: Int = getColumnIndexOrThrow(_stmt, "ai_initial_question")
        val _columnIndexOfRemoteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "remote_updated_at")
        // Stays null if no row matches the id.
        val _result: ContentUnit?
        if (_stmt.step()) {
          val _tmpId: Long
          // id is read without a null check, so the column is treated as never NULL.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          // Nullable columns are tested with isNull first, because getLong and getText return
          // plain values and cannot report SQL NULL.
          val _tmpChapterId: Long?
          if (_stmt.isNull(_columnIndexOfChapterId)) {
            _tmpChapterId = null
          } else {
            _tmpChapterId = _stmt.getLong(_columnIndexOfChapterId)
          }
          val _tmpIndex: Int
          // index is stored as a 64-bit integer and narrowed with toInt(), which keeps only the
          // low 32 bits. A stored value of 4294967297 would come back as 1, so values must stay
          // within Int range.
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpMethod: String?
          if (_stmt.isNull(_columnIndexOfMethod)) {
            _tmpMethod = null
          } else {
            _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          }
          val _tmpActivityId: String?
          if (_stmt.isNull(_columnIndexOfActivityId)) {
            _tmpActivityId = null
          } else {
            _tmpActivityId = _stmt.getText(_columnIndexOfActivityId)
          }
          val _tmpStorylineId: Long?
          if (_stmt.isNull(_columnIndexOfStorylineId)) {
            _tmpStorylineId = null
          } else {
            _tmpStorylineId = _stmt.getLong(_columnIndexOfStorylineId)
          }
          val _tmpSlideshowId: Long?
          if (_stmt.isNull(_columnIndexOfSlideshowId)) {
            _tmpSlideshowId = null
          } else {
            _tmpSlideshowId = _stmt.getLong(_columnIndexOfSlideshowId)
          }
          val _tmpPreviewImageId: Long?
          if (_stmt.isNull(_columnIndexOfPreviewImageId)) {
            _tmpPreviewImageId = null
          } else {
            _tmpPreviewImageId = _stmt.getLong(_columnIndexOfPreviewImageId)
          }
          val _tmpContentUrl: String?
          if (_stmt.isNull(_columnIndexOfContentUrl)) {
            _tmpContentUrl = null
          } else {
            _tmpContentUrl = _stmt.getText(_columnIndexOfContentUrl)
          }
          val _tmpZippedContentUrl: String?
          if (_stmt.isNull(_columnIndexOfZippedContentUrl)) {
            _tmpZippedContentUrl = null
          } else {
            _tmpZippedContentUrl = _stmt.getText(_columnIndexOfZippedContentUrl)
          }
          val _tmpZippedContentUrlSize: Long
          // zipped_content_url_size is read with no isNull check, which matches its non-null Long
          // type in the entity.
          _tmpZippedContentUrlSize = _stmt.getLong(_columnIndexOfZippedContentUrlSize)
          val _tmpAiInitialQuestion: String?
          if (_stmt.isNull(_columnIndexOfAiInitialQuestion)) {
            _tmpAiInitialQuestion = null
          } else {
            _tmpAiInitialQuestion = _stmt.getText(_columnIndexOfAiInitialQuestion)
          }
          // remote_updated_at is read as a nullable long and passed to Converters.fromTimestamp to
          // get the Date the entity holds. A NULL column reaches the converter as null, and the
          // converter decides what that becomes.
          val _tmpRemoteUpdatedAt: Date?
          val _tmp: Long?
          if (!_stmt.isNull(_columnIndexOfRemoteUpdatedAt)) {
            _tmp = _stmt.getLong(_columnIndexOfRemoteUpdatedAt)
          } else {
            _tmp = null
          }
          _tmpRemoteUpdatedAt = Converters.fromTimestamp(_tmp)
          // Constructor arguments are positional, so their order must match the ContentUnit
          // constructor exactly. Swapping two adjacent Long? ids here would still compile.
          _result = ContentUnit(_tmpId,_tmpChapterId,_tmpIndex,_tmpTitle,_tmpMethod,_tmpActivityId,_tmpStorylineId,_tmpSlideshowId,_tmpPreviewImageId,_tmpContentUrl,_tmpZippedContentUrl,_tmpZippedContentUrlSize,_tmpAiInitialQuestion,_tmpRemoteUpdatedAt)
        } else {
          _result = null
        }
        // Returns from the lambda, not from fetchById; performBlocking hands this value back as
        // the method's result.
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one chapters row by id and returns null if it is absent. subject_id is read without a
   * null check, so every chapter row is treated as having one.
   */
  public override fun fetchChapterById(id: Long): Chapter? {
    val _sql: String = "SELECT * FROM chapters WHERE id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfSubjectId: Int = getColumnIndexOrThrow(_stmt, "subject_id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSection: Int = getColumnIndexOrThrow(_stmt, "section")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfRemoteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "remote_updated_at")
        // Each of the three date columns gets its own temporary (_tmp, _tmp_1, _tmp_2) because all
        // of them are declared in the same scope. Each one passes through
        // Converters.fromTimestamp.
        val _columnIndexOfRemoteChildrenUpdatedAt: Int =
            getColumnIndexOrThrow(_stmt, "remote_children_updated_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: Chapter?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIndex: Int
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpSubjectId: Long
          _tmpSubjectId = _stmt.getLong(_columnIndexOfSubjectId)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpSection: String?
          if (_stmt.isNull(_columnIndexOfSection)) {
            _tmpSection = null
          } else {
            _tmpSection = _stmt.getText(_columnIndexOfSection)
          }
          val _tmpIconUrl: String?
          if (_stmt.isNull(_columnIndexOfIconUrl)) {
            _tmpIconUrl = null
          } else {
            _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          }
          val _tmpRemoteUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfRemoteUpdatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfRemoteUpdatedAt)
          }
          _tmpRemoteUpdatedAt = Converters.fromTimestamp(_tmp)
          val _tmpRemoteChildrenUpdatedAt: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfRemoteChildrenUpdatedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfRemoteChildrenUpdatedAt)
          }
          _tmpRemoteChildrenUpdatedAt = Converters.fromTimestamp(_tmp_1)
          val _tmpUpdatedAt: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp_2)
          // Positional arguments must follow the Chapter constructor order, where index comes
          // before subjectId.
          _result = Chapter(_tmpId,_tmpIndex,_tmpSubjectId,_tmpTitle,_tmpSection,_tmpIconUrl,_tmpRemoteUpdatedAt,_tmpRemoteChildrenUpdatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Performs the same single-row lookup against subjects. title, language, path_color and
   * background_url are all nullable text, and the three date columns go through Converters as in
   * fetchChapterById.
   */
  public override fun fetchSubjectById(id: Long): Subject? {
    val _sql: String = "SELECT * FROM subjects WHERE id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfPathColor: Int = getColumnIndexOrThrow(_stmt, "path_color")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfRemoteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "remote_updated_at")
        val _columnIndexOfRemoteChildrenUpdatedAt: Int =
            getColumnIndexOrThrow(_stmt, "remote_children_updated_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: Subject?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpIndex: Int
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpPathColor: String?
          if (_stmt.isNull(_columnIndexOfPathColor)) {
            _tmpPathColor = null
          } else {
            _tmpPathColor = _stmt.getText(_columnIndexOfPathColor)
          }
          val _tmpBackgroundUrl: String?
          if (_stmt.isNull(_columnIndexOfBackgroundUrl)) {
            _tmpBackgroundUrl = null
          } else {
            _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          }
          val _tmpRemoteUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfRemoteUpdatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfRemoteUpdatedAt)
          }
          _tmpRemoteUpdatedAt = Converters.fromTimestamp(_tmp)
          val _tmpRemoteChildrenUpdatedAt: Date?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfRemoteChildrenUpdatedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfRemoteChildrenUpdatedAt)
          }
          _tmpRemoteChildrenUpdatedAt = Converters.fromTimestamp(_tmp_1)
          val _tmpUpdatedAt: Date?
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp_2)
          _result = Subject(_tmpId,_tmpIndex,_tmpTitle,_tmpLanguage,_tmpPathColor,_tmpBackgroundUrl,_tmpRemoteUpdatedAt,_tmpRemoteChildrenUpdatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first unit whose zipped_content_url matches a SQL LIKE pattern, so the caller
   * supplies the wildcards: "%abc.zip" matches any URL ending in abc.zip. SQLite's LIKE ignores
   * case for ASCII letters by default. With no ORDER BY, SQL does not define which row is chosen
   * when several match.
   */
  public override fun fetchByZippedContentMask(zippedContentUrlMask: String?): ContentUnit? {
    val _sql: String = "SELECT * FROM content_units WHERE zipped_content_url like ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null mask binds SQL NULL, and "x LIKE NULL" is never true, so the method then returns
        // null. Rows whose zipped_content_url is NULL also never match any mask.
        if (zippedContentUrlMask == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, zippedContentUrlMask)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChapterId: Int = getColumnIndexOrThrow(_stmt, "chapter_id")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfActivityId: Int = getColumnIndexOrThrow(_stmt, "activity_id")
        val _columnIndexOfStorylineId: Int = getColumnIndexOrThrow(_stmt, "storyline_id")
        val _columnIndexOfSlideshowId: Int = getColumnIndexOrThrow(_stmt, "slideshow_id")
        val _columnIndexOfPreviewImageId: Int = getColumnIndexOrThrow(_stmt, "preview_image_id")
        val _columnIndexOfContentUrl: Int = getColumnIndexOrThrow(_stmt, "content_url")
        val _columnIndexOfZippedContentUrl: Int = getColumnIndexOrThrow(_stmt, "zipped_content_url")
        val _columnIndexOfZippedContentUrlSize: Int = getColumnIndexOrThrow(_stmt,
            "zipped_content_url_size")
        val _columnIndexOfAiInitialQuestion: Int = getColumnIndexOrThrow(_stmt, "ai_initial_question")
        val _columnIndexOfRemoteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "remote_updated_at")
        val _result: ContentUnit?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChapterId: Long?
          if (_stmt.isNull(_columnIndexOfChapterId)) {
            _tmpChapterId = null
          } else {
            _tmpChapterId = _stmt.getLong(_columnIndexOfChapterId)
          }
          val _tmpIndex: Int
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpMethod: String?
          if (_stmt.isNull(_columnIndexOfMethod)) {
            _tmpMethod = null
          } else {
            _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          }
          val _tmpActivityId: String?
          if (_stmt.isNull(_columnIndexOfActivityId)) {
            _tmpActivityId = null
          } else {
            _tmpActivityId = _stmt.getText(_columnIndexOfActivityId)
          }
          val _tmpStorylineId: Long?
          if (_stmt.isNull(_columnIndexOfStorylineId)) {
            _tmpStorylineId = null
          } else {
            _tmpStorylineId = _stmt.getLong(_columnIndexOfStorylineId)
          }
          val _tmpSlideshowId: Long?
          if (_stmt.isNull(_columnIndexOfSlideshowId)) {
            _tmpSlideshowId = null
          } else {
            _tmpSlideshowId = _stmt.getLong(_columnIndexOfSlideshowId)
          }
          val _tmpPreviewImageId: Long?
          if (_stmt.isNull(_columnIndexOfPreviewImageId)) {
            _tmpPreviewImageId = null
          } else {
            _tmpPreviewImageId = _stmt.getLong(_columnIndexOfPreviewImageId)
          }
          val _tmpContentUrl: String?
          if (_stmt.isNull(_columnIndexOfContentUrl)) {
            _tmpContentUrl = null
          } else {
            _tmpContentUrl = _stmt.getText(_columnIndexOfContentUrl)
          }
          val _tmpZippedContentUrl: String?
          if (_stmt.isNull(_columnIndexOfZippedContentUrl)) {
            _tmpZippedContentUrl = null
          } else {
            _tmpZippedContentUrl = _stmt.getText(_columnIndexOfZippedContentUrl)
          }
          val _tmpZippedContentUrlSize: Long
          _tmpZippedContentUrlSize = _stmt.getLong(_columnIndexOfZippedContentUrlSize)
          val _tmpAiInitialQuestion: String?
          if (_stmt.isNull(_columnIndexOfAiInitialQuestion)) {
            _tmpAiInitialQuestion = null
          } else {
            _tmpAiInitialQuestion = _stmt.getText(_columnIndexOfAiInitialQuestion)
          }
          val _tmpRemoteUpdatedAt: Date?
          val _tmp: Long?
          if (!_stmt.isNull(_columnIndexOfRemoteUpdatedAt)) {
            _tmp = _stmt.getLong(_columnIndexOfRemoteUpdatedAt)
          } else {
            _tmp = null
          }
          _tmpRemoteUpdatedAt = Converters.fromTimestamp(_tmp)
          _result = ContentUnit(_tmpId,_tmpChapterId,_tmpIndex,_tmpTitle,_tmpMethod,_tmpActivityId,_tmpStorylineId,_tmpSlideshowId,_tmpPreviewImageId,_tmpContentUrl,_tmpZippedContentUrl,_tmpZippedContentUrlSize,_tmpAiInitialQuestion,_tmpRemoteUpdatedAt)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every unit of one chapter, or an empty list when the chapter has none or does not
   * exist. There is no ORDER BY, so the list is in whatever order SQLite yields rather than by
   * index, and callers that need an order must sort. Units whose chapter_id is NULL are never
   * returned.
   */
  public override fun fetchByChapterId(chapterId: Long): List<ContentUnit> {
    val _sql: String = "SELECT * FROM content_units WHERE chapter_id=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chapterId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChapterId: Int = getColumnIndexOrThrow(_stmt, "chapter_id")
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfActivityId: Int = getColumnIndexOrThrow(_stmt, "activity_id")
        val _columnIndexOfStorylineId: Int = getColumnIndexOrThrow(_stmt, "storyline_id")
        val _columnIndexOfSlideshowId: Int = getColumnIndexOrThrow(_stmt, "slideshow_id")
        val _columnIndexOfPreviewImageId: Int = getColumnIndexOrThrow(_stmt, "preview_image_id")
        val _columnIndexOfContentUrl: Int = getColumnIndexOrThrow(_stmt, "content_url")
        val _columnIndexOfZippedContentUrl: Int = getColumnIndexOrThrow(_stmt, "zipped_content_url")
        val _columnIndexOfZippedContentUrlSize: Int = getColumnIndexOrThrow(_stmt,
            "zipped_content_url_size")
        val _columnIndexOfAiInitialQuestion: Int = getColumnIndexOrThrow(_stmt, "ai_initial_question")
        val _columnIndexOfRemoteUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "remote_updated_at")
        // Filled row by row and returned even when empty.
        val _result: MutableList<ContentUnit> = mutableListOf()
        // step() returns false after the last row, which ends the loop; each pass builds one
        // entity from the current row.
        while (_stmt.step()) {
          val _item: ContentUnit
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChapterId: Long?
          if (_stmt.isNull(_columnIndexOfChapterId)) {
            _tmpChapterId = null
          } else {
            _tmpChapterId = _stmt.getLong(_columnIndexOfChapterId)
          }
          val _tmpIndex: Int
          _tmpIndex = _stmt.getLong(_columnIndexOfIndex).toInt()
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpMethod: String?
          if (_stmt.isNull(_columnIndexOfMethod)) {
            _tmpMethod = null
          } else {
            _tmpMethod = _stmt.getText(_columnIndexOfMethod)
          }
          val _tmpActivityId: String?
          if (_stmt.isNull(_columnIndexOfActivityId)) {
            _tmpActivityId = null
          } else {
            _tmpActivityId = _stmt.getText(_columnIndexOfActivityId)
          }
          val _tmpStorylineId: Long?
          if (_stmt.isNull(_columnIndexOfStorylineId)) {
            _tmpStorylineId = null
          } else {
            _tmpStorylineId = _stmt.getLong(_columnIndexOfStorylineId)
          }
          val _tmpSlideshowId: Long?
          if (_stmt.isNull(_columnIndexOfSlideshowId)) {
            _tmpSlideshowId = null
          } else {
            _tmpSlideshowId = _stmt.getLong(_columnIndexOfSlideshowId)
          }
          val _tmpPreviewImageId: Long?
          if (_stmt.isNull(_columnIndexOfPreviewImageId)) {
            _tmpPreviewImageId = null
          } else {
            _tmpPreviewImageId = _stmt.getLong(_columnIndexOfPreviewImageId)
          }
          val _tmpContentUrl: String?
          if (_stmt.isNull(_columnIndexOfContentUrl)) {
            _tmpContentUrl = null
          } else {
            _tmpContentUrl = _stmt.getText(_columnIndexOfContentUrl)
          }
          val _tmpZippedContentUrl: String?
          if (_stmt.isNull(_columnIndexOfZippedContentUrl)) {
            _tmpZippedContentUrl = null
          } else {
            _tmpZippedContentUrl = _stmt.getText(_columnIndexOfZippedContentUrl)
          }
          val _tmpZippedContentUrlSize: Long
          _tmpZippedContentUrlSize = _stmt.getLong(_columnIndexOfZippedContentUrlSize)
          val _tmpAiInitialQuestion: String?
          if (_stmt.isNull(_columnIndexOfAiInitialQuestion)) {
            _tmpAiInitialQuestion = null
          } else {
            _tmpAiInitialQuestion = _stmt.getText(_columnIndexOfAiInitialQuestion)
          }
          val _tmpRemoteUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfRemoteUpdatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfRemoteUpdatedAt)
          }
          _tmpRemoteUpdatedAt = Converters.fromTimestamp(_tmp)
          // This is the same positional constructor call as in fetchById. A change to
          // ContentUnit's fields has to be made in all three readers and in both bind methods.
          _item = ContentUnit(_tmpId,_tmpChapterId,_tmpIndex,_tmpTitle,_tmpMethod,_tmpActivityId,_tmpStorylineId,_tmpSlideshowId,_tmpPreviewImageId,_tmpContentUrl,_tmpZippedContentUrl,_tmpZippedContentUrlSize,_tmpAiInitialQuestion,_tmpRemoteUpdatedAt)
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the zipped_content_url of every unit, one entry per row, keeping NULLs and duplicates;
   * the order is unspecified.
   */
  public override fun fetchAllZippedContentUrls(): List<String?> {
    val _sql: String = "SELECT zipped_content_url FROM content_units"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String?> = mutableListOf()
        while (_stmt.step()) {
          val _item: String?
          if (_stmt.isNull(0)) {
            _item = null
          } else {
            _item = _stmt.getText(0)
          }
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows that have a non-null id. An aggregate without GROUP BY always yields exactly
   * one row, so an empty table gives 0 through the first branch and the else branch is only a
   * fallback.
   */
  public override fun fetchCount(): Int {
    val _sql: String = "SELECT COUNT(id) FROM content_units"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          // Narrowed with toInt(), so a count above Int.MAX_VALUE would wrap.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Turns a ContentUnit into one INSERT OR REPLACE. On a conflict with the id or any other unique
   * constraint, SQLite deletes the old row and inserts the new one. An existing row is therefore
   * overwritten in every column rather than merged.
   */
  private class InsertAdapterOfContentUnit() : EntityInsertAdapter<ContentUnit>() {
    /**
     * nullif(?, 0) turns an id of 0 into NULL so that SQLite picks the key, and keeps any other
     * id. For example, id 0 inserts a new row with a new key, while id 7 inserts or replaces row
     * 7. The column list and the fourteen placeholders must stay in the same order as the bind
     * calls below.
     */
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `content_units` (`id`,`chapter_id`,`index`,`title`,`method`,`activity_id`,`storyline_id`,`slideshow_id`,`preview_image_id`,`content_url`,`zipped_content_url`,`zipped_content_url_size`,`ai_initial_question`,`remote_updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Binds by 1-based position in the column list. Each nullable property gets bindNull when it
     * is absent, because bindLong and bindText need a value.
     */
    protected override fun bind(statement: SQLiteStatement, entity: ContentUnit) {
      statement.bindLong(1, entity.id)
      val _tmpChapterId: Long? = entity.chapterId
      if (_tmpChapterId == null) {
        statement.bindNull(2)
      } else {
        statement.bindLong(2, _tmpChapterId)
      }
      // Widened to Long for binding; readers narrow it back with toInt().
      statement.bindLong(3, entity.index.toLong())
      val _tmpTitle: String? = entity.title
      if (_tmpTitle == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpTitle)
      }
      val _tmpMethod: String? = entity.method
      if (_tmpMethod == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpMethod)
      }
      val _tmpActivityId: String? = entity.activityId
      if (_tmpActivityId == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpActivityId)
      }
      val _tmpStorylineId: Long? = entity.storylineId
      if (_tmpStorylineId == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpStorylineId)
      }
      val _tmpSlideshowId: Long? = entity.slideshowId
      if (_tmpSlideshowId == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpSlideshowId)
      }
      val _tmpPreviewImageId: Long? = entity.previewImageId
      if (_tmpPreviewImageId == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpPreviewImageId)
      }
      val _tmpContentUrl: String? = entity.contentUrl
      if (_tmpContentUrl == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpContentUrl)
      }
      val _tmpZippedContentUrl: String? = entity.zippedContentUrl
      if (_tmpZippedContentUrl == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpZippedContentUrl)
      }
      // Bound directly, since the property is a non-null Long.
      statement.bindLong(12, entity.zippedContentUrlSize)
      val _tmpAiInitialQuestion: String? = entity.aiInitialQuestion
      if (_tmpAiInitialQuestion == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpAiInitialQuestion)
      }
      val _tmpRemoteUpdatedAt: Date? = entity.remoteUpdatedAt
      // Converters.dateToTimestamp turns the Date into a nullable long, and a null result is
      // stored as NULL.
      val _tmp: Long? = Converters.dateToTimestamp(_tmpRemoteUpdatedAt)
      if (_tmp == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmp)
      }
    }
  }

  /**
   * Deletes by primary key alone; only entity.id is bound.
   */
  private class DeleteAdapterOfContentUnit() : EntityDeleteOrUpdateAdapter<ContentUnit>() {
    protected override fun createQuery(): String = "DELETE FROM `content_units` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ContentUnit) {
      statement.bindLong(1, entity.id)
    }
  }

  /**
   * OR ABORT makes a constraint violation undo this statement's change and throw. The exception
   * then leaves the surrounding transaction uncommitted.
   */
  private class UpdateAdapterOfContentUnit() : EntityDeleteOrUpdateAdapter<ContentUnit>() {
    /**
     * There are fifteen placeholders: 1 to 14 set every column and 15 is the WHERE id. Setting id
     * to the same value keeps the row's key unchanged.
     */
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `content_units` SET `id` = ?,`chapter_id` = ?,`index` = ?,`title` = ?,`method` = ?,`activity_id` = ?,`storyline_id` = ?,`slideshow_id` = ?,`preview_image_id` = ?,`content_url` = ?,`zipped_content_url` = ?,`zipped_content_url_size` = ?,`ai_initial_question` = ?,`remote_updated_at` = ? WHERE `id` = ?"

    /**
     * Parameters 1 to 14 mirror the insert binding exactly, so keep the two in step when fields
     * change.
     */
    protected override fun bind(statement: SQLiteStatement, entity: ContentUnit) {
      statement.bindLong(1, entity.id)
      val _tmpChapterId: Long? = entity.chapterId
      if (_tmpChapterId == null) {
        statement.bindNull(2)
      } else {
        statement.bindLong(2, _tmpChapterId)
      }
      statement.bindLong(3, entity.index.toLong())
      val _tmpTitle: String? = entity.title
      if (_tmpTitle == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpTitle)
      }
      val _tmpMethod: String? = entity.method
      if (_tmpMethod == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpMethod)
      }
      val _tmpActivityId: String? = entity.activityId
      if (_tmpActivityId == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpActivityId)
      }
      val _tmpStorylineId: Long? = entity.storylineId
      if (_tmpStorylineId == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpStorylineId)
      }
      val _tmpSlideshowId: Long? = entity.slideshowId
      if (_tmpSlideshowId == null) {
        statement.bindNull(8)
      } else {
        statement.bindLong(8, _tmpSlideshowId)
      }
      val _tmpPreviewImageId: Long? = entity.previewImageId
      if (_tmpPreviewImageId == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpPreviewImageId)
      }
      val _tmpContentUrl: String? = entity.contentUrl
      if (_tmpContentUrl == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpContentUrl)
      }
      val _tmpZippedContentUrl: String? = entity.zippedContentUrl
      if (_tmpZippedContentUrl == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpZippedContentUrl)
      }
      statement.bindLong(12, entity.zippedContentUrlSize)
      val _tmpAiInitialQuestion: String? = entity.aiInitialQuestion
      if (_tmpAiInitialQuestion == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpAiInitialQuestion)
      }
      val _tmpRemoteUpdatedAt: Date? = entity.remoteUpdatedAt
      val _tmp: Long? = Converters.dateToTimestamp(_tmpRemoteUpdatedAt)
      if (_tmp == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, _tmp)
      }
      // The same id is bound again for the WHERE clause, so the row is found by the entity's
      // current id.
      statement.bindLong(15, entity.id)
    }
  }

  public companion object {
    /**
     * Returns an empty list because the Converters functions are called directly here, so no
     * converter instance has to be supplied for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
