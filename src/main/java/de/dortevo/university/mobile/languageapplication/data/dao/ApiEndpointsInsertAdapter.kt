/*
 * Produces the SQL and the bound values Room's `EntityInsertAdapter` needs to write one
 * `ApiEndpoints` into api_endpoints. `createQuery` supplies an INSERT OR REPLACE naming each
 * column in a fixed order with one placeholder per column. `bind` fills those placeholders from
 * the entity's properties. The base class prepares the query, calls `bind`, steps the statement
 * and closes it. The column list in `createQuery` and the indexes used in `bind` must therefore be
 * kept in the same order.
 */
package de.dortevo.university.mobile.languageapplication.data.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints
import de.dortevo.university.mobile.languageapplication.data.tools.Converters

/**
 * `ApiEndpointsDao_Impl` creates one instance in its init block and calls `insert` on it from
 * `store`, inside a writable transaction.
 */
@Suppress("UNCHECKED_CAST")
internal class ApiEndpointsInsertAdapter : EntityInsertAdapter<ApiEndpoints>() {
  /**
   * Every column name is quoted in backticks, which lets the column called index, an SQL keyword,
   * be used as a plain name. OR REPLACE settles a conflict on a unique or primary key by deleting
   * the old row and inserting this one, so `store` acts as an upsert of the whole row. Column n in
   * this list receives bind index n: id is 1, subjects is 2, and so on up to updated_at at 74.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `api_endpoints` (`id`,`subjects`,`subject`,`chapters`,`chapter`,`content_unit`,`slideshow_content_url`,`slideshow_zipped_content_url`,`slideshow_types`,`profiles`,`visited_subject`,`anonymous_sign_up`,`anonymous_sign_in`,`sign_up`,`sign_in`,`sign_in_secret_code`,`secret_code_generate`,`refresh_token`,`generate_users`,`generate_users_batch`,`set_password`,`username_available`,`email_available`,`delete_user`,`translation`,`languages`,`content_languages`,`subjects_test_ids`,`subject_test_ids`,`subjects_children_updated_at`,`group_color`,`score`,`score_history`,`consumer_kit_store_service`,`consumer_kit_wrapper_library`,`consumer_kit_wrapper_active`,`consumer_kit_wrapper_manage`,`consumer_kit_wrapper_tag_list`,`consumer_kit_wrapper_tag_create`,`learning_record_store_service`,`weekly_statistics`,`monthly_statistics`,`monthly_calculated_statistics`,`monthly_offline_statistics`,`monthly_offline_personal_statistics`,`offline_user_information`,`nickname`,`latest_chapter`,`content_unit_visit`,`methods`,`downloadables`,`downloadable_types`,`avatar_offline_bundle`,`avatar_representation`,`avatar_purchased`,`avatar_purchase`,`avatar_wear`,`avatar_undress`,`assets`,`audio_feedback`,`storyline`,`keyboards`,`index`,`game_packs`,`current_place`,`password_recovery_email_code`,`set_new_password`,`chat_start`,`chat_send`,`chat_check_correct`,`chat_get_correction`,`chat_get_translation`,`statistics_event`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  /**
   * Indexes are 1-based, as SQLite parameters are, and follow the `createQuery` column order
   * exactly. Inserting a new column anywhere but the end shifts every later index here. The same
   * shift applies to the constructor call in `fetch`.
   */
  protected override fun bind(statement: SQLiteStatement, entity: ApiEndpoints) {
    // id is the only value bound with no null branch, because the property is a non-null Long.
    // When id is the conflicting key, it decides which stored row OR REPLACE displaces.
    statement.bindLong(1, entity.id)
    // Each nullable text property uses the same two-way choice: null is bound with `bindNull` and
    // anything else with `bindText`. An entity with subjects = null and subject = "a" binds NULL
    // at 2 and 'a' at 3, and `fetch` reads them back as null and "a".
    if (entity.subjects == null) {
      statement.bindNull(2)
    } else {
      statement.bindText(2, entity.subjects)
    }
    if (entity.subject == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, entity.subject)
    }
    if (entity.chapters == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, entity.chapters)
    }
    if (entity.chapter == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, entity.chapter)
    }
    if (entity.contentUnit == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, entity.contentUnit)
    }
    if (entity.slideshowContentUrl == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, entity.slideshowContentUrl)
    }
    if (entity.slideshowZippedContentUrl == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, entity.slideshowZippedContentUrl)
    }
    if (entity.slideshowTypes == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, entity.slideshowTypes)
    }
    if (entity.profiles == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, entity.profiles)
    }
    if (entity.visitedSubject == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, entity.visitedSubject)
    }
    if (entity.anonymousSignUp == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, entity.anonymousSignUp)
    }
    if (entity.anonymousSignIn == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, entity.anonymousSignIn)
    }
    if (entity.signUp == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, entity.signUp)
    }
    if (entity.signIn == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, entity.signIn)
    }
    if (entity.signInSecretCode == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, entity.signInSecretCode)
    }
    if (entity.secretCodeGenerate == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, entity.secretCodeGenerate)
    }
    if (entity.refreshToken == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, entity.refreshToken)
    }
    if (entity.generateUsers == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, entity.generateUsers)
    }
    if (entity.generateUsersBatch == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, entity.generateUsersBatch)
    }
    if (entity.setPassword == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, entity.setPassword)
    }
    if (entity.usernameAvailable == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, entity.usernameAvailable)
    }
    if (entity.emailAvailable == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, entity.emailAvailable)
    }
    if (entity.deleteUser == null) {
      statement.bindNull(24)
    } else {
      statement.bindText(24, entity.deleteUser)
    }
    if (entity.translation == null) {
      statement.bindNull(25)
    } else {
      statement.bindText(25, entity.translation)
    }
    if (entity.languages == null) {
      statement.bindNull(26)
    } else {
      statement.bindText(26, entity.languages)
    }
    if (entity.contentLanguages == null) {
      statement.bindNull(27)
    } else {
      statement.bindText(27, entity.contentLanguages)
    }
    if (entity.subjectsTestIds == null) {
      statement.bindNull(28)
    } else {
      statement.bindText(28, entity.subjectsTestIds)
    }
    if (entity.subjectTestIds == null) {
      statement.bindNull(29)
    } else {
      statement.bindText(29, entity.subjectTestIds)
    }
    // This value is bound as text like its neighbours. Unlike updatedAt it is not passed through
    // `Converters`, so the string is stored unchanged.
    if (entity.subjectsChildrenUpdatedAt == null) {
      statement.bindNull(30)
    } else {
      statement.bindText(30, entity.subjectsChildrenUpdatedAt)
    }
    if (entity.groupColor == null) {
      statement.bindNull(31)
    } else {
      statement.bindText(31, entity.groupColor)
    }
    if (entity.score == null) {
      statement.bindNull(32)
    } else {
      statement.bindText(32, entity.score)
    }
    if (entity.scoreHistory == null) {
      statement.bindNull(33)
    } else {
      statement.bindText(33, entity.scoreHistory)
    }
    if (entity.consumerKitStoreService == null) {
      statement.bindNull(34)
    } else {
      statement.bindText(34, entity.consumerKitStoreService)
    }
    if (entity.consumerKitWrapperLibrary == null) {
      statement.bindNull(35)
    } else {
      statement.bindText(35, entity.consumerKitWrapperLibrary)
    }
    if (entity.consumerKitWrapperActive == null) {
      statement.bindNull(36)
    } else {
      statement.bindText(36, entity.consumerKitWrapperActive)
    }
    if (entity.consumerKitWrapperManage == null) {
      statement.bindNull(37)
    } else {
      statement.bindText(37, entity.consumerKitWrapperManage)
    }
    if (entity.consumerKitWrapperTagList == null) {
      statement.bindNull(38)
    } else {
      statement.bindText(38, entity.consumerKitWrapperTagList)
    }
    if (entity.consumerKitWrapperTagCreate == null) {
      statement.bindNull(39)
    } else {
      statement.bindText(39, entity.consumerKitWrapperTagCreate)
    }
    if (entity.learningRecordStoreService == null) {
      statement.bindNull(40)
    } else {
      statement.bindText(40, entity.learningRecordStoreService)
    }
    if (entity.weeklyStatistics == null) {
      statement.bindNull(41)
    } else {
      statement.bindText(41, entity.weeklyStatistics)
    }
    if (entity.monthlyStatistics == null) {
      statement.bindNull(42)
    } else {
      statement.bindText(42, entity.monthlyStatistics)
    }
    if (entity.monthlyCalculatedStatistics == null) {
      statement.bindNull(43)
    } else {
      statement.bindText(43, entity.monthlyCalculatedStatistics)
    }
    if (entity.monthlyOfflineStatistics == null) {
      statement.bindNull(44)
    } else {
      statement.bindText(44, entity.monthlyOfflineStatistics)
    }
    if (entity.monthlyOfflinePersonalStatistics == null) {
      statement.bindNull(45)
    } else {
      statement.bindText(45, entity.monthlyOfflinePersonalStatistics)
    }
    if (entity.offlineUserInformation == null) {
      statement.bindNull(46)
    } else {
      statement.bindText(46, entity.offlineUserInformation)
    }
    if (entity.nickname == null) {
      statement.bindNull(47)
    } else {
      statement.bindText(47, entity.nickname)
    }
    if (entity.latestChapter == null) {
      statement.bindNull(48)
    } else {
      statement.bindText(48, entity.latestChapter)
    }
    if (entity.contentUnitVisit == null) {
      statement.bindNull(49)
    } else {
      statement.bindText(49, entity.contentUnitVisit)
    }
    if (entity.methods == null) {
      statement.bindNull(50)
    } else {
      statement.bindText(50, entity.methods)
    }
    if (entity.downloadables == null) {
      statement.bindNull(51)
    } else {
      statement.bindText(51, entity.downloadables)
    }
    if (entity.downloadableTypes == null) {
      statement.bindNull(52)
    } else {
      statement.bindText(52, entity.downloadableTypes)
    }
    if (entity.avatarOfflineBundle == null) {
      statement.bindNull(53)
    } else {
      statement.bindText(53, entity.avatarOfflineBundle)
    }
    if (entity.avatarRepresentation == null) {
      statement.bindNull(54)
    } else {
      statement.bindText(54, entity.avatarRepresentation)
    }
    if (entity.avatarPurchased == null) {
      statement.bindNull(55)
    } else {
      statement.bindText(55, entity.avatarPurchased)
    }
    if (entity.avatarPurchase == null) {
      statement.bindNull(56)
    } else {
      statement.bindText(56, entity.avatarPurchase)
    }
    if (entity.avatarWear == null) {
      statement.bindNull(57)
    } else {
      statement.bindText(57, entity.avatarWear)
    }
    if (entity.avatarUndress == null) {
      statement.bindNull(58)
    } else {
      statement.bindText(58, entity.avatarUndress)
    }
    if (entity.assets == null) {
      statement.bindNull(59)
    } else {
      statement.bindText(59, entity.assets)
    }
    // feedbackAudio goes to position 60, which is the column audio_feedback. The property and
    // column names differ here, so match by position, not by name.
    if (entity.feedbackAudio == null) {
      statement.bindNull(60)
    } else {
      statement.bindText(60, entity.feedbackAudio)
    }
    if (entity.storyline == null) {
      statement.bindNull(61)
    } else {
      statement.bindText(61, entity.storyline)
    }
    if (entity.keyboards == null) {
      statement.bindNull(62)
    } else {
      statement.bindText(62, entity.keyboards)
    }
    // Position 63 is the column index, the SQL keyword that `createQuery` quotes in backticks.
    if (entity.index == null) {
      statement.bindNull(63)
    } else {
      statement.bindText(63, entity.index)
    }
    if (entity.gamePacks == null) {
      statement.bindNull(64)
    } else {
      statement.bindText(64, entity.gamePacks)
    }
    if (entity.currentPlace == null) {
      statement.bindNull(65)
    } else {
      statement.bindText(65, entity.currentPlace)
    }
    if (entity.passwordRecoveryEmailCode == null) {
      statement.bindNull(66)
    } else {
      statement.bindText(66, entity.passwordRecoveryEmailCode)
    }
    if (entity.setNewPassword == null) {
      statement.bindNull(67)
    } else {
      statement.bindText(67, entity.setNewPassword)
    }
    if (entity.chatStart == null) {
      statement.bindNull(68)
    } else {
      statement.bindText(68, entity.chatStart)
    }
    // chatSendMessage is bound at 69, the chat_send column, and chatCheckIsCorrect at 70,
    // chat_check_correct. These property names do not match their column names, so any change here
    // must be made together with `createQuery` and the reads in `fetch`.
    if (entity.chatSendMessage == null) {
      statement.bindNull(69)
    } else {
      statement.bindText(69, entity.chatSendMessage)
    }
    if (entity.chatCheckIsCorrect == null) {
      statement.bindNull(70)
    } else {
      statement.bindText(70, entity.chatCheckIsCorrect)
    }
    if (entity.chatGetCorrection == null) {
      statement.bindNull(71)
    } else {
      statement.bindText(71, entity.chatGetCorrection)
    }
    if (entity.chatGetTranslation == null) {
      statement.bindNull(72)
    } else {
      statement.bindText(72, entity.chatGetTranslation)
    }
    if (entity.statisticsEvent == null) {
      statement.bindNull(73)
    } else {
      statement.bindText(73, entity.statisticsEvent)
    }
    // updatedAt is the one property converted before binding, turning the Date into the Long
    // stored in updated_at. The Long is what `fetch` later passes back to
    // `Converters.fromTimestamp`.
    val _tmp: Long? = Converters.dateToTimestamp(entity.updatedAt)
    // A null from the converter stores NULL in the last slot, and `fetch` then reads it through
    // its `isNull` branch.
    if (_tmp == null) {
      statement.bindNull(74)
    } else {
      // A non-null Long is stored as an integer. A value of 0 is the same one `resetUpdatedAt`
      // writes into every row.
      statement.bindLong(74, _tmp)
    }
  }
}
