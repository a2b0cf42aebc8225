/*
 * Stores and reads the api_endpoints table through Room's SQLite driver API, with `RoomDatabase`
 * as the shared handle. The `store` method hands an `ApiEndpoints` to `ApiEndpointsInsertAdapter`,
 * which binds every property into one INSERT OR REPLACE statement. The `fetch` method runs a
 * SELECT and rebuilds an `ApiEndpoints` from the first row it gets, or returns null when there is
 * none. The `resetUpdatedAt` method writes 0 into the updated_at column of every row. Each method
 * does its work inside `performBlocking`, so the calling thread waits until the database step has
 * finished. The updated_at timestamp is the only value that passes through `Converters`: Date to
 * Long when written, Long to Date when read.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints
import de.dortevo.university.mobile.languageapplication.data.tools.Converters

import java.util.Date
import kotlin.reflect.KClass

/**
 * Holds one `RoomDatabase` and one `ApiEndpointsInsertAdapter` for its whole lifetime. Every DAO
 * method reaches the database only through `performBlocking` on that handle and never opens
 * connections by other means.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class ApiEndpointsDao_Impl(
  __db: RoomDatabase,
) : ApiEndpointsDao {
  /**
   * Database handle passed to every `performBlocking` call. It is set once in init and never
   * reassigned, so all three methods work on the same database.
   */
  private val __db: RoomDatabase

  /**
   * A single adapter reused by every `store` call. The INSERT text and the bind order come from
   * that one instance each time.
   */
  private val __insertAdapterOfApiEndpoints: EntityInsertAdapter<ApiEndpoints>
  /**
   * The constructor parameter has the same name as the property, so inside this block a bare
   * `__db` means the parameter. The `this.` prefix is what assigns the field.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfApiEndpoints = ApiEndpointsInsertAdapter()
  }

  /**
   * Runs with read-only false and transaction true, so the insert either commits as a whole or not
   * at all. The adapter's SQL is INSERT OR REPLACE, so an entity that collides with an existing
   * row on a unique or primary key removes that row and writes the new one instead of failing. All
   * 74 columns are written, and properties that are null become NULL rather than keeping older
   * values.
   */
  public override fun store(apiEndpoints: ApiEndpoints): Unit = performBlocking(__db, false, true)
      { _connection ->
    __insertAdapterOfApiEndpoints.insert(_connection, apiEndpoints)
  }

  /**
   * Returns the first row of api_endpoints mapped to `ApiEndpoints`, or null when the table is
   * empty. It runs with read-only true and no transaction. The query has no ORDER BY, so which row
   * comes first when several exist is left to SQLite and not fixed by this text.
   */
  public override fun fetch(): ApiEndpoints? {
    // SELECT * returns columns in table order. The code below never relies on that order because
    // each column is located by name.
    val _sql: String = "SELECT * FROM api_endpoints LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each lookup turns a column name into its position in this result and throws when the
        // name is absent. A table missing any one of these columns therefore makes `fetch` fail
        // before any row is read, even when the table is empty.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubjects: Int = getColumnIndexOrThrow(_stmt, "subjects")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfChapters: Int = getColumnIndexOrThrow(_stmt, "chapters")
        val _columnIndexOfChapter: Int = getColumnIndexOrThrow(_stmt, "chapter")
        val _columnIndexOfContentUnit: Int = getColumnIndexOrThrow(_stmt, "content_unit")
        val _columnIndexOfSlideshowContentUrl: Int =
            getColumnIndexOrThrow(_stmt, "slideshow_content_url")
        val _columnIndexOfSlideshowZippedContentUrl: Int =
            getColumnIndexOrThrow(_stmt, "slideshow_zipped_content_url")
        val _columnIndexOfSlideshowTypes: Int = getColumnIndexOrThrow(_stmt, "slideshow_types")
        val _columnIndexOfProfiles: Int = getColumnIndexOrThrow(_stmt, "profiles")
        val _columnIndexOfVisitedSubject: Int = getColumnIndexOrThrow(_stmt, "visited_subject")
        val _columnIndexOfAnonymousSignUp: Int = getColumnIndexOrThrow(_stmt, "anonymous_sign_up")
        val _columnIndexOfAnonymousSignIn: Int = getColumnIndexOrThrow(_stmt, "anonymous_sign_in")
        val _columnIndexOfSignUp: Int = getColumnIndexOrThrow(_stmt, "sign_up")
        val _columnIndexOfSignIn: Int = getColumnIndexOrThrow(_stmt, "sign_in")
        val _columnIndexOfSignInSecretCode: Int =
            getColumnIndexOrThrow(_stmt, "sign_in_secret_code")
        val _columnIndexOfSecretCodeGenerate: Int =
            getColumnIndexOrThrow(_stmt, "secret_code_generate")
        val _columnIndexOfRefreshToken: Int = getColumnIndexOrThrow(_stmt, "refresh_token")
        val _columnIndexOfGenerateUsers: Int = getColumnIndexOrThrow(_stmt, "generate_users")
        val _columnIndexOfGenerateUsersBatch: Int =
            getColumnIndexOrThrow(_stmt, "generate_users_batch")
        val _columnIndexOfSetPassword: Int = getColumnIndexOrThrow(_stmt, "set_password")
        val _columnIndexOfUsernameAvailable: Int =
            getColumnIndexOrThrow(_stmt, "username_available")
        val _columnIndexOfEmailAvailable: Int = getColumnIndexOrThrow(_stmt, "email_available")
        val _columnIndexOfDeleteUser: Int = getColumnIndexOrThrow(_stmt, "delete_user")
        val _columnIndexOfTranslation: Int = getColumnIndexOrThrow(_stmt, "translation")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfContentLanguages: Int = getColumnIndexOrThrow(_stmt, "content_languages")
        val _columnIndexOfSubjectsTestIds: Int = getColumnIndexOrThrow(_stmt, "subjects_test_ids")
        val _columnIndexOfSubjectTestIds: Int = getColumnIndexOrThrow(_stmt, "subject_test_ids")
        val _columnIndexOfSubjectsChildrenUpdatedAt: Int =
            getColumnIndexOrThrow(_stmt, "subjects_children_updated_at")
        val _columnIndexOfGroupColor: Int = getColumnIndexOrThrow(_stmt, "group_color")
        val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
        val _columnIndexOfScoreHistory: Int = getColumnIndexOrThrow(_stmt, "score_history")
        val _columnIndexOfConsumerKitStoreService: Int =
            getColumnIndexOrThrow(_stmt, "consumer_kit_store_service")
        val _columnIndexOfConsumerKitWrapperLibrary: Int =
            getColumnIndexOrThrow(_stmt, "consumer_kit_wrapper_library")
        val _columnIndexOfConsumerKitWrapperActive: Int =
            getColumnIndexOrThrow(_stmt, "consumer_kit_wrapper_active")
        val _columnIndexOfConsumerKitWrapperManage: Int =
            getColumnIndexOrThrow(_stmt, "consumer_kit_wrapper_manage")
        val _columnIndexOfConsumerKitWrapperTagList: Int =
            getColumnIndexOrThrow(_stmt, "consumer_kit_wrapper_tag_list")
        val _columnIndexOfConsumerKitWrapperTagCreate: Int =
            getColumnIndexOrThrow(_stmt, "consumer_kit_wrapper_tag_create")
        val _columnIndexOfLearningRecordStoreService: Int =
            getColumnIndexOrThrow(_stmt, "learning_record_store_service")
        val _columnIndexOfWeeklyStatistics: Int = getColumnIndexOrThrow(_stmt, "weekly_statistics")
        val _columnIndexOfMonthlyStatistics: Int = getColumnIndexOrThrow(_stmt, "monthly_statistics")
        val _columnIndexOfMonthlyCalculatedStatistics: Int =
            getColumnIndexOrThrow(_stmt, "monthly_calculated_statistics")
        val _columnIndexOfMonthlyOfflineStatistics: Int =
            getColumnIndexOrThrow(_stmt, "monthly_offline_statistics")
        val _columnIndexOfMonthlyOfflinePersonalStatistics: Int =
            getColumnIndexOrThrow(_stmt, "monthly_offline_personal_statistics")
        val _columnIndexOfOfflineUserInformation: Int =
            getColumnIndexOrThrow(_stmt, "offline_user_information")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfLatestChapter: Int = getColumnIndexOrThrow(_stmt, "latest_chapter")
        val _columnIndexOfContentUnitVisit: Int = getColumnIndexOrThrow(_stmt, "content_unit_visit")
        val _columnIndexOfMethods: Int = getColumnIndexOrThrow(_stmt, "methods")
        val _columnIndexOfDownloadables: Int = getColumnIndexOrThrow(_stmt, "downloadables")
        val _columnIndexOfDownloadableTypes: Int = getColumnIndexOrThrow(_stmt, "downloadable_types")
        val _columnIndexOfAvatarOfflineBundle: Int =
            getColumnIndexOrThrow(_stmt, "avatar_offline_bundle")
        val _columnIndexOfAvatarRepresentation: Int =
            getColumnIndexOrThrow(_stmt, "avatar_representation")
        val _columnIndexOfAvatarPurchased: Int = getColumnIndexOrThrow(_stmt, "avatar_purchased")
        val _columnIndexOfAvatarPurchase: Int = getColumnIndexOrThrow(_stmt, "avatar_purchase")
        val _columnIndexOfAvatarWear: Int = getColumnIndexOrThrow(_stmt, "avatar_wear")
        val _columnIndexOfAvatarUndress: Int = getColumnIndexOrThrow(_stmt, "avatar_undress")
        val _columnIndexOfAssets: Int = getColumnIndexOrThrow(_stmt, "assets")
        // The property and column names differ here: the audio feedback value is read from the
        // column audio_feedback. This is the same column the insert adapter fills at position 60.
        val _columnIndexOfFeedbackAudio: Int = getColumnIndexOrThrow(_stmt, "audio_feedback")
        val _columnIndexOfStoryline: Int = getColumnIndexOrThrow(_stmt, "storyline")
        val _columnIndexOfKeyboards: Int = getColumnIndexOrThrow(_stmt, "keyboards")
        // The column is named index, which is an SQL keyword. SELECT * never spells it out, so no
        // quoting is needed here, while the insert adapter wraps it in backticks.
        val _columnIndexOfIndex: Int = getColumnIndexOrThrow(_stmt, "index")
        val _columnIndexOfGamePacks: Int = getColumnIndexOrThrow(_stmt, "game_packs")
        val _columnIndexOfCurrentPlace: Int = getColumnIndexOrThrow(_stmt, "current_place")
        val _columnIndexOfPasswordRecoveryEmailCode: Int =
            getColumnIndexOrThrow(_stmt, "password_recovery_email_code")
        val _columnIndexOfSetNewPassword: Int = getColumnIndexOrThrow(_stmt, "set_new_password")
        val _columnIndexOfChatStart: Int = getColumnIndexOrThrow(_stmt, "chat_start")
        // The chat send value comes from the column chat_send, not from a column named after the
        // property. The adapter writes that column at position 69.
        val _columnIndexOfChatSendMessage: Int = getColumnIndexOrThrow(_stmt, "chat_send")
        // The correctness check value is read from chat_check_correct, which the adapter fills at
        // position 70.
        val _columnIndexOfChatCheckIsCorrect: Int = getColumnIndexOrThrow(_stmt, "chat_check_correct")
        val _columnIndexOfChatGetCorrection: Int = getColumnIndexOrThrow(_stmt, "chat_get_correction")
        val _columnIndexOfChatGetTranslation: Int =
            getColumnIndexOrThrow(_stmt, "chat_get_translation")
        val _columnIndexOfStatisticsEvent: Int = getColumnIndexOrThrow(_stmt, "statistics_event")
        // updated_at is found the same way as the text columns but read as an integer further
        // down.
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // Declared as a val without a value and assigned in exactly one of the two branches. The
        // compiler therefore checks that every path sets it exactly once.
        val _result: ApiEndpoints?
        if (_stmt.step()) {
          val _tmpId: Long
          // id is the one column read with no `isNull` test. It goes straight into a non-null
          // Long, unlike every other column here.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSubjects: String?
          if (_stmt.isNull(_columnIndexOfSubjects)) {
            _tmpSubjects = null
          } else {
            _tmpSubjects = _stmt.getText(_columnIndexOfSubjects)
          }
          val _tmpSubject: String?
          if (_stmt.isNull(_columnIndexOfSubject)) {
            _tmpSubject = null
          } else {
            _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          }
          val _tmpChapters: String?
          if (_stmt.isNull(_columnIndexOfChapters)) {
            _tmpChapters = null
          } else {
            _tmpChapters = _stmt.getText(_columnIndexOfChapters)
          }
          val _tmpChapter: String?
          if (_stmt.isNull(_columnIndexOfChapter)) {
            _tmpChapter = null
          } else {
            _tmpChapter = _stmt.getText(_columnIndexOfChapter)
          }
          val _tmpContentUnit: String?
          if (_stmt.isNull(_columnIndexOfContentUnit)) {
            _tmpContentUnit = null
          } else {
            _tmpContentUnit = _stmt.getText(_columnIndexOfContentUnit)
          }
          val _tmpSlideshowContentUrl: String?
          if (_stmt.isNull(_columnIndexOfSlideshowContentUrl)) {
            _tmpSlideshowContentUrl = null
          } else {
            _tmpSlideshowContentUrl = _stmt.getText(_columnIndexOfSlideshowContentUrl)
          }
          val _tmpSlideshowZippedContentUrl: String?
          if (_stmt.isNull(_columnIndexOfSlideshowZippedContentUrl)) {
            _tmpSlideshowZippedContentUrl = null
          } else {
            _tmpSlideshowZippedContentUrl = _stmt.getText(_columnIndexOfSlideshowZippedContentUrl)
          }
          val _tmpSlideshowTypes: String?
          if (_stmt.isNull(_columnIndexOfSlideshowTypes)) {
            _tmpSlideshowTypes = null
          } else {
            _tmpSlideshowTypes = _stmt.getText(_columnIndexOfSlideshowTypes)
          }
          val _tmpProfiles: String?
          if (_stmt.isNull(_columnIndexOfProfiles)) {
            _tmpProfiles = null
          } else {
            _tmpProfiles = _stmt.getText(_columnIndexOfProfiles)
          }
          val _tmpVisitedSubject: String?
          if (_stmt.isNull(_columnIndexOfVisitedSubject)) {
            _tmpVisitedSubject = null
          } else {
            _tmpVisitedSubject = _stmt.getText(_columnIndexOfVisitedSubject)
          }
          val _tmpAnonymousSignUp: String?
          if (_stmt.isNull(_columnIndexOfAnonymousSignUp)) {
            _tmpAnonymousSignUp = null
          } else {
            _tmpAnonymousSignUp = _stmt.getText(_columnIndexOfAnonymousSignUp)
          }
          val _tmpAnonymousSignIn: String?
          if (_stmt.isNull(_columnIndexOfAnonymousSignIn)) {
            _tmpAnonymousSignIn = null
          } else {
            _tmpAnonymousSignIn = _stmt.getText(_columnIndexOfAnonymousSignIn)
          }
          val _tmpSignUp: String?
          if (_stmt.isNull(_columnIndexOfSignUp)) {
            _tmpSignUp = null
          } else {
            _tmpSignUp = _stmt.getText(_columnIndexOfSignUp)
          }
          val _tmpSignIn: String?
          if (_stmt.isNull(_columnIndexOfSignIn)) {
            _tmpSignIn = null
          } else {
            _tmpSignIn = _stmt.getText(_columnIndexOfSignIn)
          }
          val _tmpSignInSecretCode: String?
          if (_stmt.isNull(_columnIndexOfSignInSecretCode)) {
            _tmpSignInSecretCode = null
          } else {
            _tmpSignInSecretCode = _stmt.getText(_columnIndexOfSignInSecretCode)
          }
          val _tmpSecretCodeGenerate: String?
          if (_stmt.isNull(_columnIndexOfSecretCodeGenerate)) {
            _tmpSecretCodeGenerate = null
          } else {
            _tmpSecretCodeGenerate = _stmt.getText(_columnIndexOfSecretCodeGenerate)
          }
          val _tmpRefreshToken: String?
          if (_stmt.isNull(_columnIndexOfRefreshToken)) {
            _tmpRefreshToken = null
          } else {
            _tmpRefreshToken = _stmt.getText(_columnIndexOfRefreshToken)
          }
          val _tmpGenerateUsers: String?
          if (_stmt.isNull(_columnIndexOfGenerateUsers)) {
            _tmpGenerateUsers = null
          } else {
            _tmpGenerateUsers = _stmt.getText(_columnIndexOfGenerateUsers)
          }
          val _tmpGenerateUsersBatch: String?
          if (_stmt.isNull(_columnIndexOfGenerateUsersBatch)) {
            _tmpGenerateUsersBatch = null
          } else {
            _tmpGenerateUsersBatch = _stmt.getText(_columnIndexOfGenerateUsersBatch)
          }
          val _tmpSetPassword: String?
          if (_stmt.isNull(_columnIndexOfSetPassword)) {
            _tmpSetPassword = null
          } else {
            _tmpSetPassword = _stmt.getText(_columnIndexOfSetPassword)
          }
          val _tmpUsernameAvailable: String?
          if (_stmt.isNull(_columnIndexOfUsernameAvailable)) {
            _tmpUsernameAvailable = null
          } else {
            _tmpUsernameAvailable = _stmt.getText(_columnIndexOfUsernameAvailable)
          }
          val _tmpEmailAvailable: String?
          if (_stmt.isNull(_columnIndexOfEmailAvailable)) {
            _tmpEmailAvailable = null
          } else {
            _tmpEmailAvailable = _stmt.getText(_columnIndexOfEmailAvailable)
          }
          val _tmpDeleteUser: String?
          if (_stmt.isNull(_columnIndexOfDeleteUser)) {
            _tmpDeleteUser = null
          } else {
            _tmpDeleteUser = _stmt.getText(_columnIndexOfDeleteUser)
          }
          val _tmpTranslation: String?
          if (_stmt.isNull(_columnIndexOfTranslation)) {
            _tmpTranslation = null
          } else {
            _tmpTranslation = _stmt.getText(_columnIndexOfTranslation)
          }
          val _tmpLanguages: String?
          if (_stmt.isNull(_columnIndexOfLanguages)) {
            _tmpLanguages = null
          } else {
            _tmpLanguages = _stmt.getText(_columnIndexOfLanguages)
          }
          val _tmpContentLanguages: String?
          if (_stmt.isNull(_columnIndexOfContentLanguages)) {
            _tmpContentLanguages = null
          } else {
            _tmpContentLanguages = _stmt.getText(_columnIndexOfContentLanguages)
          }
          val _tmpSubjectsTestIds: String?
          if (_stmt.isNull(_columnIndexOfSubjectsTestIds)) {
            _tmpSubjectsTestIds = null
          } else {
            _tmpSubjectsTestIds = _stmt.getText(_columnIndexOfSubjectsTestIds)
          }
          val _tmpSubjectTestIds: String?
          if (_stmt.isNull(_columnIndexOfSubjectTestIds)) {
            _tmpSubjectTestIds = null
          } else {
            _tmpSubjectTestIds = _stmt.getText(_columnIndexOfSubjectTestIds)
          }
          // This column holds a timestamp-like name but is stored and read as plain text. It does
          // not go through `Converters` the way updated_at does, so the string comes back exactly
          // as it was written.
          val _tmpSubjectsChildrenUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfSubjectsChildrenUpdatedAt)) {
            _tmpSubjectsChildrenUpdatedAt = null
          } else {
            _tmpSubjectsChildrenUpdatedAt = _stmt.getText(_columnIndexOfSubjectsChildrenUpdatedAt)
          }
          val _tmpGroupColor: String?
          if (_stmt.isNull(_columnIndexOfGroupColor)) {
            _tmpGroupColor = null
          } else {
            _tmpGroupColor = _stmt.getText(_columnIndexOfGroupColor)
          }
          val _tmpScore: String?
          if (_stmt.isNull(_columnIndexOfScore)) {
            _tmpScore = null
          } else {
            _tmpScore = _stmt.getText(_columnIndexOfScore)
          }
          val _tmpScoreHistory: String?
          if (_stmt.isNull(_columnIndexOfScoreHistory)) {
            _tmpScoreHistory = null
          } else {
            _tmpScoreHistory = _stmt.getText(_columnIndexOfScoreHistory)
          }
          val _tmpConsumerKitStoreService: String?
          if (_stmt.isNull(_columnIndexOfConsumerKitStoreService)) {
            _tmpConsumerKitStoreService = null
          } else {
            _tmpConsumerKitStoreService = _stmt.getText(_columnIndexOfConsumerKitStoreService)
          }
          val _tmpConsumerKitWrapperLibrary: String?
          if (_stmt.isNull(_columnIndexOfConsumerKitWrapperLibrary)) {
            _tmpConsumerKitWrapperLibrary = null
          } else {
            _tmpConsumerKitWrapperLibrary = _stmt.getText(_columnIndexOfConsumerKitWrapperLibrary)
          }
          val _tmpConsumerKitWrapperActive: String?
          if (_stmt.isNull(_columnIndexOfConsumerKitWrapperActive)) {
            _tmpConsumerKitWrapperActive = null
          } else {
            _tmpConsumerKitWrapperActive = _stmt.getText(_columnIndexOfConsumerKitWrapperActive)
          }
          val _tmpConsumerKitWrapperManage: String?
          if (_stmt.isNull(_columnIndexOfConsumerKitWrapperManage)) {
            _tmpConsumerKitWrapperManage = null
          } else {
            _tmpConsumerKitWrapperManage = _stmt.getText(_columnIndexOfConsumerKitWrapperManage)
          }
          val _tmpConsumerKitWrapperTagList: String?
          if (_stmt.isNull(_columnIndexOfConsumerKitWrapperTagList)) {
            _tmpConsumerKitWrapperTagList = null
          } else {
            _tmpConsumerKitWrapperTagList = _stmt.getText(_columnIndexOfConsumerKitWrapperTagList)
          }
          val _tmpConsumerKitWrapperTagCreate: String?
          if (_stmt.isNull(_columnIndexOfConsumerKitWrapperTagCreate)) {
            _tmpConsumerKitWrapperTagCreate = null
          } else {
            _tmpConsumerKitWrapperTagCreate = _stmt.getText(_columnIndexOfConsumerKitWrapperTagCreate)
          }
          val _tmpLearningRecordStoreService: String?
          if (_stmt.isNull(_columnIndexOfLearningRecordStoreService)) {
            _tmpLearningRecordStoreService = null
          } else {
            _tmpLearningRecordStoreService = _stmt.getText(_columnIndexOfLearningRecordStoreService)
          }
          val _tmpWeeklyStatistics: String?
          if (_stmt.isNull(_columnIndexOfWeeklyStatistics)) {
            _tmpWeeklyStatistics = null
          } else {
            _tmpWeeklyStatistics = _stmt.getText(_columnIndexOfWeeklyStatistics)
          }
          val _tmpMonthlyStatistics: String?
          if (_stmt.isNull(_columnIndexOfMonthlyStatistics)) {
            _tmpMonthlyStatistics = null
          } else {
            _tmpMonthlyStatistics = _stmt.getText(_columnIndexOfMonthlyStatistics)
          }
          val _tmpMonthlyCalculatedStatistics: String?
          if (_stmt.isNull(_columnIndexOfMonthlyCalculatedStatistics)) {
            _tmpMonthlyCalculatedStatistics = null
          } else {
            _tmpMonthlyCalculatedStatistics = _stmt.getText(_columnIndexOfMonthlyCalculatedStatistics)
          }
          val _tmpMonthlyOfflineStatistics: String?
          if (_stmt.isNull(_columnIndexOfMonthlyOfflineStatistics)) {
            _tmpMonthlyOfflineStatistics = null
          } else {
            _tmpMonthlyOfflineStatistics = _stmt.getText(_columnIndexOfMonthlyOfflineStatistics)
          }
          val _tmpMonthlyOfflinePersonalStatistics: String?
          if (_stmt.isNull(_columnIndexOfMonthlyOfflinePersonalStatistics)) {
            _tmpMonthlyOfflinePersonalStatistics = null
          } else {
            _tmpMonthlyOfflinePersonalStatistics =
                _stmt.getText(_columnIndexOfMonthlyOfflinePersonalStatistics)
          }
          val _tmpOfflineUserInformation: String?
          if (_stmt.isNull(_columnIndexOfOfflineUserInformation)) {
            _tmpOfflineUserInformation = null
          } else {
            _tmpOfflineUserInformation = _stmt.getText(_columnIndexOfOfflineUserInformation)
          }
          val _tmpNickname: String?
          if (_stmt.isNull(_columnIndexOfNickname)) {
            _tmpNickname = null
          } else {
            _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          }
          val _tmpLatestChapter: String?
          if (_stmt.isNull(_columnIndexOfLatestChapter)) {
            _tmpLatestChapter = null
          } else {
            _tmpLatestChapter = _stmt.getText(_columnIndexOfLatestChapter)
          }
          val _tmpContentUnitVisit: String?
          if (_stmt.isNull(_columnIndexOfContentUnitVisit)) {
            _tmpContentUnitVisit = null
          } else {
            _tmpContentUnitVisit = _stmt.getText(_columnIndexOfContentUnitVisit)
          }
          val _tmpMethods: String?
          if (_stmt.isNull(_columnIndexOfMethods)) {
            _tmpMethods = null
          } else {
            _tmpMethods = _stmt.getText(_columnIndexOfMethods)
          }
          val _tmpDownloadables: String?
          if (_stmt.isNull(_columnIndexOfDownloadables)) {
            _tmpDownloadables = null
          } else {
            _tmpDownloadables = _stmt.getText(_columnIndexOfDownloadables)
          }
          val _tmpDownloadableTypes: String?
          if (_stmt.isNull(_columnIndexOfDownloadableTypes)) {
            _tmpDownloadableTypes = null
          } else {
            _tmpDownloadableTypes = _stmt.getText(_columnIndexOfDownloadableTypes)
          }
          val _tmpAvatarOfflineBundle: String?
          if (_stmt.isNull(_columnIndexOfAvatarOfflineBundle)) {
            _tmpAvatarOfflineBundle = null
          } else {
            _tmpAvatarOfflineBundle = _stmt.getText(_columnIndexOfAvatarOfflineBundle)
          }
          val _tmpAvatarRepresentation: String?
          if (_stmt.isNull(_columnIndexOfAvatarRepresentation)) {
            _tmpAvatarRepresentation = null
          } else {
            _tmpAvatarRepresentation = _stmt.getText(_columnIndexOfAvatarRepresentation)
          }
          val _tmpAvatarPurchased: String?
          if (_stmt.isNull(_columnIndexOfAvatarPurchased)) {
            _tmpAvatarPurchased = null
          } else {
            _tmpAvatarPurchased = _stmt.getText(_columnIndexOfAvatarPurchased)
          }
          val _tmpAvatarPurchase: String?
          if (_stmt.isNull(_columnIndexOfAvatarPurchase)) {
            _tmpAvatarPurchase = null
          } else {
            _tmpAvatarPurchase = _stmt.getText(_columnIndexOfAvatarPurchase)
          }
          val _tmpAvatarWear: String?
          if (_stmt.isNull(_columnIndexOfAvatarWear)) {
            _tmpAvatarWear = null
          } else {
            _tmpAvatarWear = _stmt.getText(_columnIndexOfAvatarWear)
          }
          val _tmpAvatarUndress: String?
          if (_stmt.isNull(_columnIndexOfAvatarUndress)) {
            _tmpAvatarUndress = null
          } else {
            _tmpAvatarUndress = _stmt.getText(_columnIndexOfAvatarUndress)
          }
          val _tmpAssets: String?
          if (_stmt.isNull(_columnIndexOfAssets)) {
            _tmpAssets = null
          } else {
            _tmpAssets = _stmt.getText(_columnIndexOfAssets)
          }
          val _tmpFeedbackAudio: String?
          if (_stmt.isNull(_columnIndexOfFeedbackAudio)) {
            _tmpFeedbackAudio = null
          } else {
            _tmpFeedbackAudio = _stmt.getText(_columnIndexOfFeedbackAudio)
          }
          val _tmpStoryline: String?
          if (_stmt.isNull(_columnIndexOfStoryline)) {
            _tmpStoryline = null
          } else {
            _tmpStoryline = _stmt.getText(_columnIndexOfStoryline)
          }
          val _tmpKeyboards: String?
          if (_stmt.isNull(_columnIndexOfKeyboards)) {
            _tmpKeyboards = null
          } else {
            _tmpKeyboards = _stmt.getText(_columnIndexOfKeyboards)
          }
          val _tmpIndex: String?
          if (_stmt.isNull(_columnIndexOfIndex)) {
            _tmpIndex = null
          } else {
            _tmpIndex = _stmt.getText(_columnIndexOfIndex)
          }
          val _tmpGamePacks: String?
          if (_stmt.isNull(_columnIndexOfGamePacks)) {
            _tmpGamePacks = null
          } else {
            _tmpGamePacks = _stmt.getText(_columnIndexOfGamePacks)
          }
          val _tmpCurrentPlace: String?
          if (_stmt.isNull(_columnIndexOfCurrentPlace)) {
            _tmpCurrentPlace = null
          } else {
            _tmpCurrentPlace = _stmt.getText(_columnIndexOfCurrentPlace)
          }
          val _tmpPasswordRecoveryEmailCode: String?
          if (_stmt.isNull(_columnIndexOfPasswordRecoveryEmailCode)) {
            _tmpPasswordRecoveryEmailCode = null
          } else {
            _tmpPasswordRecoveryEmailCode = _stmt.getText(_columnIndexOfPasswordRecoveryEmailCode)
          }
          val _tmpSetNewPassword: String?
          if (_stmt.isNull(_columnIndexOfSetNewPassword)) {
            _tmpSetNewPassword = null
          } else {
            _tmpSetNewPassword = _stmt.getText(_columnIndexOfSetNewPassword)
          }
          val _tmpChatStart: String?
          if (_stmt.isNull(_columnIndexOfChatStart)) {
            _tmpChatStart = null
          } else {
            _tmpChatStart = _stmt.getText(_columnIndexOfChatStart)
          }
          val _tmpChatSendMessage: String?
          if (_stmt.isNull(_columnIndexOfChatSendMessage)) {
            _tmpChatSendMessage = null
          } else {
            _tmpChatSendMessage = _stmt.getText(_columnIndexOfChatSendMessage)
          }
          val _tmpChatCheckIsCorrect: String?
          if (_stmt.isNull(_columnIndexOfChatCheckIsCorrect)) {
            _tmpChatCheckIsCorrect = null
          } else {
            _tmpChatCheckIsCorrect = _stmt.getText(_columnIndexOfChatCheckIsCorrect)
          }
          val _tmpChatGetCorrection: String?
          if (_stmt.isNull(_columnIndexOfChatGetCorrection)) {
            _tmpChatGetCorrection = null
          } else {
            _tmpChatGetCorrection = _stmt.getText(_columnIndexOfChatGetCorrection)
          }
          val _tmpChatGetTranslation: String?
          if (_stmt.isNull(_columnIndexOfChatGetTranslation)) {
            _tmpChatGetTranslation = null
          } else {
            _tmpChatGetTranslation = _stmt.getText(_columnIndexOfChatGetTranslation)
          }
          val _tmpStatisticsEvent: String?
          if (_stmt.isNull(_columnIndexOfStatisticsEvent)) {
            _tmpStatisticsEvent = null
          } else {
            _tmpStatisticsEvent = _stmt.getText(_columnIndexOfStatisticsEvent)
          }
          // Only this column is read as a Long and converted. NULL becomes a null Long, anything
          // else becomes the stored number, and `Converters.fromTimestamp` turns that into the
          // Date property.
          val _tmpUpdatedAt: Date?
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp = null
          } else {
            // After `resetUpdatedAt` the column holds 0, not NULL. Such a row takes this branch
            // and hands 0 to the converter.
            _tmp = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          _tmpUpdatedAt = Converters.fromTimestamp(_tmp)
          // Arguments are positional: id, then 72 nullable strings, then the Date. Each must sit
          // where the matching `ApiEndpoints` constructor parameter expects it, because the
          // compiler cannot tell two String arguments apart if they are swapped.
          _result = ApiEndpoints(_tmpId,_tmpSubjects,_tmpSubject,_tmpChapters,_tmpChapter,_tmpContentUnit,_tmpSlideshowContentUrl,_tmpSlideshowZippedContentUrl,_tmpSlideshowTypes,_tmpProfiles,_tmpVisitedSubject,_tmpAnonymousSignUp,_tmpAnonymousSignIn,_tmpSignUp,_tmpSignIn,_tmpSignInSecretCode,_tmpSecretCodeGenerate,_tmpRefreshToken,_tmpGenerateUsers,_tmpGenerateUsersBatch,_tmpSetPassword,_tmpUsernameAvailable,_tmpEmailAvailable,_tmpDeleteUser,_tmpTranslation,_tmpLanguages,_tmpContentLanguages,_tmpSubjectsTestIds,_tmpSubjectTestIds,_tmpSubjectsChildrenUpdatedAt,_tmpGroupColor,_tmpScore,_tmpScoreHistory,_tmpConsumerKitStoreService,_tmpConsumerKitWrapperLibrary,_tmpConsumerKitWrapperActive,_tmpConsumerKitWrapperManage,_tmpConsumerKitWrapperTagList,_tmpConsumerKitWrapperTagCreate,_tmpLearningRecordStoreService,_tmpWeeklyStatistics,_tmpMonthlyStatistics,_tmpMonthlyCalculatedStatistics,_tmpMonthlyOfflineStatistics,_tmpMonthlyOfflinePersonalStatistics,_tmpOfflineUserInformation,_tmpNickname,_tmpLatestChapter,_tmpContentUnitVisit,_tmpMethods,_tmpDownloadables,_tmpDownloadableTypes,_tmpAvatarOfflineBundle,_tmpAvatarRepresentation,_tmpAvatarPurchased,_tmpAvatarPurchase,_tmpAvatarWear,_tmpAvatarUndress,_tmpAssets,_tmpFeedbackAudio,_tmpStoryline,_tmpKeyboards,_tmpIndex,_tmpGamePacks,_tmpCurrentPlace,_tmpPasswordRecoveryEmailCode,_tmpSetNewPassword,_tmpChatStart,_tmpChatCheckIsCorrect,_tmpChatGetCorrection,_tmpChatSendMessage,_tmpChatGetTranslation,_tmpStatisticsEvent,_tmpUpdatedAt)
        } else {
          // No row means no entity: `fetch` returns null, and callers must handle that case.
          _result = null
        }
        // As the last expression of the lambda this value is what `performBlocking` returns, and
        // so it becomes the result of `fetch`.
        _result
      } finally {
        // Runs on both the normal path and when any `getColumnIndexOrThrow` above throws.
        _stmt.close()
      }
    }
  }

  /**
   * Sets updated_at to 0 on every row in one writable transaction. With no WHERE clause, an empty
   * table is left as it is and a table with several rows has all of them changed. A later `fetch`
   * reads the value through its non-null branch and passes 0 to `Converters.fromTimestamp`.
   */
  public override fun resetUpdatedAt(): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "UPDATE api_endpoints SET updated_at=0"
    // `use` closes the statement once the block ends, even on failure. An UPDATE yields no result
    // rows, so a single `step()` runs it to completion.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Lets Room ask this DAO which type converters it needs supplied.
   */
  public companion object {
    /**
     * The list is empty. The calls in `fetch` and in the adapter go straight to `Converters`
     * rather than to an instance Room would provide.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
