/*
 * Maps User objects to and from rows of the SQLite users table through a RoomDatabase, giving the
 * abstract UserDao its concrete reads, writes and counts. Each public method wraps its work in
 * performBlocking on the shared __db. Writes pass isReadOnly=false and inTransaction=true, and
 * reads pass true and false. Whole-entity inserts, updates and deletes go through three adapters
 * built once in init, which own their SQL text and parameter binding. The other methods prepare
 * their own statement, bind arguments, step through the rows and close the statement in a finally
 * block. Each row read becomes a User by looking up its seven columns by name, turning SQL NULL
 * into Kotlin null for the five nullable text fields and the active integer into a Boolean.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.User

import kotlin.reflect.KClass

/**
 * Concrete UserDao bound to one RoomDatabase. Its only state is the four fields, which are
 * assigned once in init and never reassigned.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class UserDao_Impl(
  __db: RoomDatabase,
) : UserDao() {
  /**
   * Every method hands this database to performBlocking, which supplies the connection and, for
   * writes, the transaction for that call.
   */
  private val __db: RoomDatabase

  /**
   * Writes a full seven-column User row. Only store uses it.
   */
  private val __insertAdapterOfUser: EntityInsertAdapter<User>

  /**
   * Deletes by user_id alone. Only delete uses it.
   */
  private val __deleteAdapterOfUser: EntityDeleteOrUpdateAdapter<User>

  /**
   * Rewrites all seven columns of the row whose user_id matches the entity. Only update uses it.
   */
  private val __updateAdapterOfUser: EntityDeleteOrUpdateAdapter<User>
  /**
   * The adapters touch no database here; they only receive a connection later, when a method hands
   * them one inside performBlocking.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfUser = object : EntityInsertAdapter<User>() {
      // With OR REPLACE, a new row that clashes with an existing one on a uniqueness constraint
      // makes SQLite delete the old row and insert this one instead of failing. That lets store
      // act as an upsert. The seven placeholders are numbered 1 to 7 in the column order listed
      // here, and bind below must fill them in that same order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `users` (`user_id`,`username`,`email`,`user_type`,`access_token`,`refresh_token`,`active`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: User) {
        // userId is bound with no null check, matching its non-null type, and fills parameter 1,
        // user_id.
        statement.bindText(1, entity.userId)
        // A missing nullable text field is bound as SQL NULL rather than as text. The read
        // methods' isNull test then turns it back into null.
        val _tmpUsername: String? = entity.username
        if (_tmpUsername == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpUsername)
        }
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpEmail)
        }
        val _tmpUserType: String? = entity.userType
        if (_tmpUserType == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpUserType)
        }
        val _tmpAccessToken: String? = entity.accessToken
        if (_tmpAccessToken == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAccessToken)
        }
        val _tmpRefreshToken: String? = entity.refreshToken
        if (_tmpRefreshToken == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRefreshToken)
        }
        // SQLite has no boolean type, so active is stored as 1 for true and 0 for false.
        // fetchActive and deleteAllAnonymousInactive compare against exactly these numbers.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }
    this.__deleteAdapterOfUser = object : EntityDeleteOrUpdateAdapter<User>() {
      // Only the key is bound. A User whose userId matches no row deletes nothing and raises no
      // error.
      protected override fun createQuery(): String = "DELETE FROM `users` WHERE `user_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: User) {
        statement.bindText(1, entity.userId)
      }
    }
    this.__updateAdapterOfUser = object : EntityDeleteOrUpdateAdapter<User>() {
      // OR ABORT stops this statement on a constraint violation, undoes its own changes and throws
      // out of update. There are eight placeholders: the seven SET values, then the WHERE key.
      protected override fun createQuery(): String = "UPDATE OR ABORT `users` SET `user_id` = ?,`username` = ?,`email` = ?,`user_type` = ?,`access_token` = ?,`refresh_token` = ?,`active` = ? WHERE `user_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: User) {
        // Parameters 1 and 8 both take entity.userId. The row is found by the entity's own id and
        // its user_id is written back unchanged, so for id u1 the effect is SET user_id='u1', …
        // WHERE user_id='u1'. A user's id cannot be changed through update.
        statement.bindText(1, entity.userId)
        val _tmpUsername: String? = entity.username
        if (_tmpUsername == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpUsername)
        }
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpEmail)
        }
        val _tmpUserType: String? = entity.userType
        if (_tmpUserType == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpUserType)
        }
        val _tmpAccessToken: String? = entity.accessToken
        if (_tmpAccessToken == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAccessToken)
        }
        val _tmpRefreshToken: String? = entity.refreshToken
        if (_tmpRefreshToken == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpRefreshToken)
        }
        // This uses the same 1/0 encoding as the insert adapter, so rows written by either path
        // read back alike.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        // Parameter 8 belongs to the WHERE clause. If no row has this id, the update changes
        // nothing and does not fail.
        statement.bindText(8, entity.userId)
      }
    }
  }

  /**
   * Runs the insert in a write transaction as a blocking call, so the calling thread waits until
   * it finishes.
   */
  public override fun store(user: User): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfUser.insert(_connection, user)
  }

  /**
   * Removes the row whose user_id equals user.userId. The other fields of the passed object play
   * no part.
   */
  public override fun delete(user: User): Unit = performBlocking(__db, false, true) { _connection ->
    __deleteAdapterOfUser.handle(_connection, user)
  }

  /**
   * Matches the row by user.userId and overwrites its other six columns with the object's values,
   * including setting absent fields to NULL.
   */
  public override fun update(user: User): Unit = performBlocking(__db, false, true) { _connection ->
    __updateAdapterOfUser.handle(_connection, user)
  }

  /**
   * Runs the parent UserDao.keep inside one write transaction, so the work it does commits as a
   * unit or is rolled back if it throws. The lambda ignores the connection it is given.
   */
  public override fun keep(user: User): Unit = performBlocking(__db, false, true) { _ ->
    super@UserDao_Impl.keep(user)
  }

  /**
   * Returns every row as a User in whatever order SQLite yields them, since the query has no ORDER
   * BY. An empty table gives an empty list, not null.
   */
  public override fun fetchAll(): List<User> {
    val _sql: String = "SELECT * FROM users"
    // The flags are isReadOnly=true and inTransaction=false, because a single SELECT needs no
    // transaction of its own.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement even when a column lookup or a row
      // conversion throws.
      try {
        // Columns are found by name because SELECT * returns them in table order. The lookup
        // throws if a column is missing, so a schema mismatch fails at once instead of reading the
        // wrong field.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "user_type")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refresh_token")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<User> = mutableListOf()
        // step moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: User
          val _tmpUserId: String
          // user_id is read with getText and no null check, matching the non-null first User
          // parameter.
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpUserType: String?
          if (_stmt.isNull(_columnIndexOfUserType)) {
            _tmpUserType = null
          } else {
            _tmpUserType = _stmt.getText(_columnIndexOfUserType)
          }
          val _tmpAccessToken: String?
          if (_stmt.isNull(_columnIndexOfAccessToken)) {
            _tmpAccessToken = null
          } else {
            _tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          // active is read as a long, narrowed to Int and compared with 0, so a stored 1 gives
          // true and a stored 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          // The arguments must follow the User constructor order: id, username, email, user type,
          // access token, refresh token, active.
          _item = User(_tmpUserId,_tmpUsername,_tmpEmail,_tmpUserType,_tmpAccessToken,_tmpRefreshToken,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one user by id and returns null when no row matches. It runs the same SQL as
   * fetchByUserId and gives the same result.
   */
  public override fun fetch(userId: String?): User? {
    val _sql: String = "SELECT * FROM users WHERE user_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null id binds SQL NULL, and user_id=NULL is never true in SQL, so a null argument
        // always yields null.
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "user_type")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refresh_token")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: User?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpUserType: String?
          if (_stmt.isNull(_columnIndexOfUserType)) {
            _tmpUserType = null
          } else {
            _tmpUserType = _stmt.getText(_columnIndexOfUserType)
          }
          val _tmpAccessToken: String?
          if (_stmt.isNull(_columnIndexOfAccessToken)) {
            _tmpAccessToken = null
          } else {
            _tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _result = User(_tmpUserId,_tmpUsername,_tmpEmail,_tmpUserType,_tmpAccessToken,_tmpRefreshToken,_tmpActive)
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
   * Finds the user holding the given access token. If several rows share it, which one LIMIT 1
   * picks is not fixed, because there is no ORDER BY. A null token binds NULL and matches nothing,
   * not even rows whose access_token is NULL.
   */
  public override fun fetchByAccessToken(accessToken: String?): User? {
    val _sql: String = "SELECT * FROM users WHERE access_token=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (accessToken == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, accessToken)
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "user_type")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refresh_token")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: User?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpUserType: String?
          if (_stmt.isNull(_columnIndexOfUserType)) {
            _tmpUserType = null
          } else {
            _tmpUserType = _stmt.getText(_columnIndexOfUserType)
          }
          val _tmpAccessToken: String?
          if (_stmt.isNull(_columnIndexOfAccessToken)) {
            _tmpAccessToken = null
          } else {
            _tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _result = User(_tmpUserId,_tmpUsername,_tmpEmail,_tmpUserType,_tmpAccessToken,_tmpRefreshToken,_tmpActive)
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
   * A row is returned only when both conditions hold, that is, when the id and the token belong to
   * the same user. A null in either argument makes the WHERE clause false and yields null.
   */
  public override fun fetchByUserIdAndAccessToken(userId: String?, accessToken: String?): User? {
    val _sql: String = "SELECT * FROM users WHERE user_id=? AND access_token=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // Placeholder indices are 1-based and follow the order of the ? marks in the SQL, so the
        // token takes index 2.
        _argIndex = 2
        if (accessToken == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, accessToken)
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "user_type")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refresh_token")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: User?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpUserType: String?
          if (_stmt.isNull(_columnIndexOfUserType)) {
            _tmpUserType = null
          } else {
            _tmpUserType = _stmt.getText(_columnIndexOfUserType)
          }
          val _tmpAccessToken: String?
          if (_stmt.isNull(_columnIndexOfAccessToken)) {
            _tmpAccessToken = null
          } else {
            _tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _result = User(_tmpUserId,_tmpUsername,_tmpEmail,_tmpUserType,_tmpAccessToken,_tmpRefreshToken,_tmpActive)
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
   * Returns all users whose id appears in userIds, in SQLite's order rather than the input order.
   * Ids with no row are skipped. A duplicated id still returns its row once, because IN only tests
   * membership.
   */
  public override fun fetchAllByIds(userIds: Array<String?>?): List<User> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM users WHERE user_id IN (")
    // The placeholder count is fixed before the statement is prepared. A null array still gets one
    // placeholder so the SQL stays well formed: three ids build IN (?,?,?), while null builds IN
    // (?).
    val _inputSize: Int = if (userIds == null) 1 else userIds.size
    // This appends as many comma-separated ? marks as _inputSize asks for. The binding loop below
    // must fill exactly that many.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // For a null array, the single placeholder is bound to NULL, which matches no row, so the
        // result is an empty list.
        if (userIds == null) {
          _stmt.bindNull(_argIndex)
        } else {
          for (_item: String? in userIds) {
            // A null element binds NULL in its own slot and matches nothing, while the other ids
            // still match.
            if (_item == null) {
              _stmt.bindNull(_argIndex)
            } else {
              _stmt.bindText(_argIndex, _item)
            }
            // The index advances for every element, null or not, so slot n always holds array
            // element n-1.
            _argIndex++
          }
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "user_type")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refresh_token")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<User> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: User
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpUserType: String?
          if (_stmt.isNull(_columnIndexOfUserType)) {
            _tmpUserType = null
          } else {
            _tmpUserType = _stmt.getText(_columnIndexOfUserType)
          }
          val _tmpAccessToken: String?
          if (_stmt.isNull(_columnIndexOfAccessToken)) {
            _tmpAccessToken = null
          } else {
            _tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _item_1 = User(_tmpUserId,_tmpUsername,_tmpEmail,_tmpUserType,_tmpAccessToken,_tmpRefreshToken,_tmpActive)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds one user by username. A null or unknown name gives null. If several rows share a name,
   * the query does not fix which one is picked.
   */
  public override fun fetchByUsername(username: String?): User? {
    val _sql: String = "SELECT * FROM users WHERE username=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (username == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, username)
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "user_type")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refresh_token")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: User?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpUserType: String?
          if (_stmt.isNull(_columnIndexOfUserType)) {
            _tmpUserType = null
          } else {
            _tmpUserType = _stmt.getText(_columnIndexOfUserType)
          }
          val _tmpAccessToken: String?
          if (_stmt.isNull(_columnIndexOfAccessToken)) {
            _tmpAccessToken = null
          } else {
            _tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _result = User(_tmpUserId,_tmpUsername,_tmpEmail,_tmpUserType,_tmpAccessToken,_tmpRefreshToken,_tmpActive)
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
   * Returns the row whose user_id equals userId, or null when there is none or userId is null.
   */
  public override fun fetchByUserId(userId: String?): User? {
    val _sql: String = "SELECT * FROM users WHERE user_id=? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "user_type")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refresh_token")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: User?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpUserType: String?
          if (_stmt.isNull(_columnIndexOfUserType)) {
            _tmpUserType = null
          } else {
            _tmpUserType = _stmt.getText(_columnIndexOfUserType)
          }
          val _tmpAccessToken: String?
          if (_stmt.isNull(_columnIndexOfAccessToken)) {
            _tmpAccessToken = null
          } else {
            _tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _result = User(_tmpUserId,_tmpUsername,_tmpEmail,_tmpUserType,_tmpAccessToken,_tmpRefreshToken,_tmpActive)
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
   * Returns one row whose active equals 1, or null if none does. With no ORDER BY, which row comes
   * back when several are active is not fixed. deactivateExcept is what clears the flag on the
   * other rows.
   */
  public override fun fetchActive(): User? {
    val _sql: String = "SELECT * FROM users WHERE active = 1 LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfUserType: Int = getColumnIndexOrThrow(_stmt, "user_type")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refresh_token")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: User?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpUsername: String?
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpUserType: String?
          if (_stmt.isNull(_columnIndexOfUserType)) {
            _tmpUserType = null
          } else {
            _tmpUserType = _stmt.getText(_columnIndexOfUserType)
          }
          val _tmpAccessToken: String?
          if (_stmt.isNull(_columnIndexOfAccessToken)) {
            _tmpAccessToken = null
          } else {
            _tmpAccessToken = _stmt.getText(_columnIndexOfAccessToken)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp != 0
          _result = User(_tmpUserId,_tmpUsername,_tmpEmail,_tmpUserType,_tmpAccessToken,_tmpRefreshToken,_tmpActive)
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
   * Counts rows with user_type ANONYMOUS. COUNT always produces one row, holding 0 when nothing
   * matches, so the else branch only covers step reporting no row at all.
   */
  public override fun fetchAnonymousCount(): Int {
    val _sql: String = "SELECT COUNT(user_id) FROM users WHERE user_type=\"ANONYMOUS\""
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column in the result. The count is read as a long and narrowed to
          // Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows whose user_type is SIGNED_UP. Rows with a NULL or other user_type fall into
   * neither this count nor the anonymous one.
   */
  public override fun fetchSignedUpCount(): Int {
    val _sql: String = "SELECT COUNT(user_id) FROM users WHERE user_type=\"SIGNED_UP\""
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(user_id) counts rows with a non-NULL user_id. Both adapters bind user_id as text, so
   * every row written through this class is counted.
   */
  public override fun fetchCount(): Int {
    val _sql: String = "SELECT COUNT(user_id) FROM users"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets active to 0 on every row except the one with the given id, inside a write transaction. It
   * never sets the kept row to 1. For example, with rows a(1), b(1), c(0), deactivateExcept("a")
   * leaves a=1, b=0, c=0, while with a(0) it leaves a at 0.
   */
  public override fun deactivateExcept(userId: String?) {
    val _sql: String = "UPDATE users SET active=0 WHERE user_id<>?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _argIndex: Int = 1
        // With a null id, user_id<>NULL is never true in SQL, so no row changes.
        if (userId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, userId)
        }
        // One step executes the UPDATE. Its return value is not needed, because an UPDATE yields
        // no result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes rows that are both ANONYMOUS and inactive, keeping anonymous rows with active=1 and
   * every SIGNED_UP row. After deactivateExcept(x), this leaves no anonymous row except x, and x
   * only if its active is 1.
   */
  public override fun deleteAllAnonymousInactive() {
    val _sql: String = "DELETE FROM users WHERE user_type=\"ANONYMOUS\" AND active=0"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The DELETE runs in this single step, inside the write transaction that performBlocking
        // opened.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, meaning this DAO needs no type converters: each column it reads or
     * writes is stored directly as text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
