/*
 * Writes one user's read state for one message into user_message_status. It uses an insert adapter
 * built once in the constructor, and store runs that insert writable inside a transaction.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import de.dortevo.university.mobile.languageapplication.data.entity.UserMessageStatus
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
class UserMessageStatusDao_Impl(
  __db: RoomDatabase,
) : UserMessageStatusDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfUserMessageStatus: EntityInsertAdapter<UserMessageStatus>
  init {
    this.__db = __db
    this.__insertAdapterOfUserMessageStatus = object : EntityInsertAdapter<UserMessageStatus>() {
      // With OR REPLACE, a second store that collides on a unique or primary key replaces the
      // earlier row, including its read flag, rather than failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `user_message_status` (`user_id`,`message_id`,`read`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UserMessageStatus) {
        statement.bindText(1, entity.userId)
        statement.bindLong(2, entity.messageId)
        // The Boolean is stored as an integer: read=true binds 1 and false binds 0.
        val _tmp: Int = if (entity.read) 1 else 0
        statement.bindLong(3, _tmp.toLong())
      }
    }
  }

  public override fun store(userMessageStatus: UserMessageStatus): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfUserMessageStatus.insertAndReturnId(_connection, userMessageStatus)
    _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
