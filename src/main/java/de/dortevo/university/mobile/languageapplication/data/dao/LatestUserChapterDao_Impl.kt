/*
 * Stores and looks up the latest chapter for each pair of user and subject in the
 * latest_user_chapter table, mapping each row to a LatestUserChapter. store writes through a
 * shared insert adapter inside a transaction. fetchBySubjectAndUser runs a read-only query that
 * returns at most one row and closes its statement in a finally block.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.LatestUserChapter

import kotlin.reflect.KClass

@Suppress("ktlint")
public class LatestUserChapterDao_Impl(
    private val __db: RoomDatabase,
) : LatestUserChapterDao {
    /**
     * With INSERT OR REPLACE, a later store for a row that clashes with an existing one on a
     * unique key overwrites it instead of throwing. Unlike the other inserts in this package, no
     * key value is turned into NULL here.
     */
    private val __insertAdapterOfLatestUserChapter: EntityInsertAdapter<LatestUserChapter> =
        object : EntityInsertAdapter<LatestUserChapter>() {
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `latest_user_chapter` (`user_id`,`subject_id`,`chapter_id`) VALUES (?,?,?)"

            protected override fun bind(
                statement: SQLiteStatement,
                entity: LatestUserChapter,
            ) {
                val _tmpUserId: String = entity.userId
                // user_id and subject_id are always bound as values; only chapter_id can be stored
                // as SQL NULL.
                statement.bindText(1, _tmpUserId)
                statement.bindLong(2, entity.subjectId)
                val _tmpChapterId: Long? = entity.chapterId
                if (_tmpChapterId == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindLong(3, _tmpChapterId)
                }
            }
        }

    public override fun store(latestUserChapter: LatestUserChapter) {
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfLatestUserChapter.insert(_connection, latestUserChapter)
        }
    }

    public override fun fetchBySubjectAndUser(
        subjectId: Long,
        userId: String?,
    ): LatestUserChapter? {
        val _sql: String = "SELECT * FROM latest_user_chapter WHERE subject_id=? AND user_id=? LIMIT 1"
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Parameter 1 is subject_id and parameter 2 is user_id, matching the order of the
                // placeholders in the WHERE clause.
                _stmt.bindLong(1, subjectId)
                // A null userId binds NULL, and user_id=NULL is never true in SQL, so the lookup
                // then always returns null.
                if (userId == null) {
                    _stmt.bindNull(2)
                } else {
                    _stmt.bindText(2, userId)
                }
                val _columnIndexOfUserId: Int =
                    getColumnIndexOrThrow(_stmt, "user_id")
                val _columnIndexOfSubjectId: Int =
                    getColumnIndexOrThrow(_stmt, "subject_id")
                val _columnIndexOfChapterId: Int =
                    getColumnIndexOrThrow(_stmt, "chapter_id")
                val _result: LatestUserChapter?
                if (_stmt.step()) {
                    val _tmpUserId: String
                    _tmpUserId = _stmt.getText(_columnIndexOfUserId)
                    val _tmpSubjectId: Long
                    _tmpSubjectId = _stmt.getLong(_columnIndexOfSubjectId)
                    val _tmpChapterId: Long?
                    if (_stmt.isNull(_columnIndexOfChapterId)) {
                        _tmpChapterId = null
                    } else {
                        _tmpChapterId = _stmt.getLong(_columnIndexOfChapterId)
                    }
                    _result =
                        LatestUserChapter(
                            _tmpUserId,
                            _tmpSubjectId,
                            _tmpChapterId,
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

    public companion object {
        /**
         * No converter types are needed, because every column maps directly to a String or a Long.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
