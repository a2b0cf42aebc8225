/*
 * A Room entity for the api_endpoints table: one row of text columns, each holding the value for
 * one endpoint name, plus a local updatedAt stamp. There are three ways to build it. empty() makes
 * a placeholder with every text column null and a zero timestamp. The @Ignore constructor takes
 * all the text values, fixes the key at 1 and stamps the current time. The full constructor, which
 * Room uses to rebuild rows, only assigns fields. Nothing here parses or checks the strings.
 * isUpToDate hands the whole object to UpToDateChecker, so freshness rules live there and depend
 * on the stamp the chosen constructor wrote.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

/**
 * Every field is final and public, so an instance never changes after construction. To change a
 * stored value, build a new object and write it back through whatever DAO persists this table.
 */
@Entity(tableName = "api_endpoints")
public class ApiEndpoints implements ExpirableEntity {

    @PrimaryKey
    @ColumnInfo(name = "id")
    public final long id;

    /**
     * The content-navigation columns. Each is a plain String, and null is allowed because empty()
     * passes null for all of them.
     */
    @ColumnInfo(name = "subjects")
    public final String subjects;
    @ColumnInfo(name = "subject")
    public final String subject;
    @ColumnInfo(name = "chapters")
    public final String chapters;
    @ColumnInfo(name = "chapter")
    public final String chapter;
    @ColumnInfo(name = "content_unit")
    public final String contentUnit;
    @ColumnInfo(name = "slideshow_content_url")
    public final String slideshowContentUrl;
    @ColumnInfo(name = "slideshow_zipped_content_url")
    public final String slideshowZippedContentUrl;
    @ColumnInfo(name = "slideshow_types")
    public final String slideshowTypes;
    @ColumnInfo(name = "profiles")
    public final String profiles;
    @ColumnInfo(name = "visited_subject")
    public final String visitedSubject;
    /**
     * The account and sign-in columns. Room maps each one by field name to the column name in its
     * annotation, so renaming a field alone does not rename the column.
     */
    @ColumnInfo(name = "anonymous_sign_up")
    public final String anonymousSignUp;
    @ColumnInfo(name = "anonymous_sign_in")
    public final String anonymousSignIn;
    @ColumnInfo(name = "sign_up")
    public final String signUp;
    @ColumnInfo(name = "sign_in")
    public final String signIn;
    @ColumnInfo(name = "sign_in_secret_code")
    public final String signInSecretCode;
    @ColumnInfo(name = "secret_code_generate")
    public final String secretCodeGenerate;
    @ColumnInfo(name = "refresh_token")
    public final String refreshToken;
    @ColumnInfo(name = "generate_users")
    public final String generateUsers;
    @ColumnInfo(name = "generate_users_batch")
    public final String generateUsersBatch;
    @ColumnInfo(name = "set_password")
    public final String setPassword;
    @ColumnInfo(name = "username_available")
    public final String usernameAvailable;
    @ColumnInfo(name = "email_available")
    public final String emailAvailable;
    @ColumnInfo(name = "delete_user")
    public final String deleteUser;
    @ColumnInfo(name = "translation")
    public final String translation;
    /**
     * These are stored as text like the rest, even where the name suggests a list. Splitting or
     * decoding is up to the code that reads them.
     */
    @ColumnInfo(name = "languages")
    public final String languages;
    @ColumnInfo(name = "content_languages")
    public final String contentLanguages;
    @ColumnInfo(name = "subjects_test_ids")
    public final String subjectsTestIds;
    @ColumnInfo(name = "subject_test_ids")
    public final String subjectTestIds;
    /**
     * This is kept as a String, not a Date, so no type conversion is applied. It is unrelated to
     * the updatedAt stamp that isUpToDate relies on.
     */
    @ColumnInfo(name = "subjects_children_updated_at")
    public final String subjectsChildrenUpdatedAt;
    @ColumnInfo(name = "group_color")
    public final String groupColor;
    @ColumnInfo(name = "score")
    public final String score;
    @ColumnInfo(name = "score_history")
    public final String scoreHistory;
    /**
     * The consumerKit columns, each with a distinct snake_case column name. Keep field and column
     * names paired when adding entries.
     */
    @ColumnInfo(name = "consumer_kit_store_service")
    public final String consumerKitStoreService;
    @ColumnInfo(name = "consumer_kit_wrapper_library")
    public final String consumerKitWrapperLibrary;
    @ColumnInfo(name = "consumer_kit_wrapper_active")
    public final String consumerKitWrapperActive;
    @ColumnInfo(name = "consumer_kit_wrapper_manage")
    public final String consumerKitWrapperManage;
    @ColumnInfo(name = "consumer_kit_wrapper_tag_list")
    public final String consumerKitWrapperTagList;
    @ColumnInfo(name = "consumer_kit_wrapper_tag_create")
    public final String consumerKitWrapperTagCreate;
    /**
     * The statistics columns, stored unparsed like every other text column.
     */
    @ColumnInfo(name = "learning_record_store_service")
    public final String learningRecordStoreService;
    @ColumnInfo(name = "weekly_statistics")
    public final String weeklyStatistics;
    @ColumnInfo(name = "monthly_statistics")
    public final String monthlyStatistics;
    @ColumnInfo(name = "monthly_calculated_statistics")
    public final String monthlyCalculatedStatistics;
    @ColumnInfo(name = "monthly_offline_statistics")
    public final String monthlyOfflineStatistics;
    @ColumnInfo(name = "monthly_offline_personal_statistics")
    public final String monthlyOfflinePersonalStatistics;
    @ColumnInfo(name = "offline_user_information")
    public final String offlineUserInformation;
    @ColumnInfo(name = "nickname")
    public final String nickname;
    @ColumnInfo(name = "latest_chapter")
    public final String latestChapter;
    @ColumnInfo(name = "content_unit_visit")
    public final String contentUnitVisit;
    @ColumnInfo(name = "methods")
    public final String methods;
    @ColumnInfo(name = "downloadables")
    public final String downloadables;
    @ColumnInfo(name = "downloadable_types")
    public final String downloadableTypes;
    /**
     * The avatar-related columns. Each is independent text, with no link to the
     * avatar_offline_bundle tables.
     */
    @ColumnInfo(name = "avatar_offline_bundle")
    public final String avatarOfflineBundle;
    @ColumnInfo(name = "avatar_representation")
    public final String avatarRepresentation;
    @ColumnInfo(name = "avatar_purchased")
    public final String avatarPurchased;
    @ColumnInfo(name = "avatar_purchase")
    public final String avatarPurchase;
    @ColumnInfo(name = "avatar_wear")
    public final String avatarWear;
    @ColumnInfo(name = "avatar_undress")
    public final String avatarUndress;
    @ColumnInfo(name = "assets")
    public final String assets;
    /**
     * The field name feedbackAudio and the column name audio_feedback differ. Room's full
     * constructor must use the field's name, so the parameter is feedbackAudio, not audioFeedback.
     */
    @ColumnInfo(name = "audio_feedback")
    public final String feedbackAudio;
    @ColumnInfo(name = "storyline")
    public final String storyline;
    @ColumnInfo(name = "keyboards")
    public final String keyboards;
    @ColumnInfo(name = "updated_at")
    public final Date updatedAt;
    @ColumnInfo(name = "current_place")
    public final String currentPlace;
    /**
     * The column is literally named index, a word SQL reserves. Hand-written queries on this table
     * must quote it.
     */
    @ColumnInfo(name = "index")
    public final String index;
    @ColumnInfo(name = "game_packs")
    public final String gamePacks;
    @ColumnInfo(name = "password_recovery_email_code")
    public final String passwordRecoveryEmailCode;
    @ColumnInfo(name = "set_new_password")
    public final String setNewPassword;
    @ColumnInfo(name = "chat_get_translation")
    public final String chatGetTranslation;
    /**
     * Here the column chat_check_correct differs from the field chatCheckIsCorrect, and chat_send
     * below differs from chatSendMessage. Room matches on the field names.
     */
    @ColumnInfo(name = "chat_check_correct")
    public final String chatCheckIsCorrect;
    @ColumnInfo(name = "chat_start")
    public final String chatStart;
    @ColumnInfo(name = "chat_send")
    public final String chatSendMessage;
    @ColumnInfo(name = "chat_get_correction")
    public final String chatGetCorrection;
    @ColumnInfo(name = "statistics_event")
    public final String statisticsEvent;

    public static ApiEndpoints empty() {
        return new ApiEndpoints(1L, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, null, new Date(0));
    }

    /**
     * Room ignores this constructor. It serves callers that have fresh values: it delegates to the
     * full constructor with key 1 and the current time as updatedAt. Its parameter order is not
     * the field declaration order. keyboards, index, gamePacks and currentPlace come together, and
     * the chat values run start, check, correction, send, translation. Since every parameter is a
     * String, swapping two arguments compiles silently and stores a value under the wrong column.
     */
    @Ignore
    public ApiEndpoints(String subjects, String subject, String chapters,
                        String chapter, String contentUnit, String slideshowContentUrl,
                        String slideshowZippedContentUrl, String slideshowTypes,
                        String profiles, String visitedSubject, String anonymousSignUp,
                        String anonymousSignIn, String signUp, String signIn,
                        String signInSecretCode, String secretCodeGenerate, String refreshToken,
                        String generateUsers, String generateUsersBatch, String setPassword,
                        String usernameAvailable, String emailAvailable, String deleteUser,
                        String translation, String languages, String contentLanguages,
                        String subjectsTestIds, String subjectTestIds, String subjectsChildrenUpdatedAt,
                        String groupColor, String score, String scoreHistory,
                        String consumerKitStoreService, String consumerKitWrapperLibrary,
                        String consumerKitWrapperActive, String consumerKitWrapperManage,
                        String consumerKitWrapperTagList, String consumerKitWrapperTagCreate,
                        String learningRecordStoreService, String weeklyStatistics,
                        String monthlyStatistics, String monthlyCalculatedStatistics,
                        String monthlyOfflineStatistics, String monthlyOfflinePersonalStatistics,
                        String offlineUserInformation, String nickname, String latestChapter,
                        String contentUnitVisit, String methods, String downloadables,
                        String downloadableTypes, String avatarOfflineBundle,
                        String avatarRepresentation, String avatarPurchased, String avatarPurchase,
                        String avatarWear, String avatarUndress,
                        String assets, String feedbackAudio, String storyline, String keyboards, String index,
                        String gamePacks, String currentPlace, String passwordRecoveryEmailCode,
                        String setNewPassword, String chatStart,
                        String chatCheckIsCorrect, String chatGetCorrection,
                        String chatSendMessage, String chatGetTranslation,String statisticsEvent) {
        // Passes the arguments straight through in the same positional order. The only values this
        // constructor adds are the fixed key 1 and new Date().
        this(1L, subjects, subject, chapters, chapter, contentUnit, slideshowContentUrl,
                slideshowZippedContentUrl, slideshowTypes, profiles, visitedSubject,
                anonymousSignUp, anonymousSignIn, signUp, signIn, signInSecretCode,
                secretCodeGenerate, refreshToken, generateUsers, generateUsersBatch, setPassword,
                usernameAvailable, emailAvailable, deleteUser, translation, languages, contentLanguages,
                subjectsTestIds, subjectTestIds, subjectsChildrenUpdatedAt, groupColor,
                score, scoreHistory, consumerKitStoreService,
                consumerKitWrapperLibrary, consumerKitWrapperActive, consumerKitWrapperManage,
                consumerKitWrapperTagList, consumerKitWrapperTagCreate,
                learningRecordStoreService, weeklyStatistics, monthlyStatistics,
                monthlyCalculatedStatistics, monthlyOfflineStatistics, monthlyOfflinePersonalStatistics,
                offlineUserInformation, nickname, latestChapter, contentUnitVisit, methods,
                downloadables, downloadableTypes, avatarOfflineBundle, avatarRepresentation,
                avatarPurchased, avatarPurchase, avatarWear, avatarUndress, assets, feedbackAudio, storyline,
                keyboards, index, gamePacks, currentPlace,
                passwordRecoveryEmailCode, setNewPassword, chatStart,
                chatCheckIsCorrect, chatGetCorrection, chatSendMessage, chatGetTranslation, statisticsEvent,
                new Date());
    }

    /**
     * Room builds rows through this constructor, matching each parameter to a field by name, so
     * parameter order matters only for direct Java callers. It is the single place where fields
     * get assigned. Any new column needs a field, a parameter here, an assignment below, a new
     * argument in the delegating constructor and one more null in empty().
     */
    public ApiEndpoints(long id, String subjects, String subject, String chapters,
                        String chapter, String contentUnit, String slideshowContentUrl,
                        String slideshowZippedContentUrl, String slideshowTypes,
                        String profiles, String visitedSubject, String anonymousSignUp,
                        String anonymousSignIn, String signUp, String signIn,
                        String signInSecretCode, String secretCodeGenerate, String refreshToken,
                        String generateUsers, String generateUsersBatch, String setPassword,
                        String usernameAvailable, String emailAvailable, String deleteUser,
                        String translation, String languages, String contentLanguages,
                        String subjectsTestIds, String subjectTestIds, String subjectsChildrenUpdatedAt,
                        String groupColor, String score, String scoreHistory,
                        String consumerKitStoreService, String consumerKitWrapperLibrary,
                        String consumerKitWrapperActive, String consumerKitWrapperManage,
                        String consumerKitWrapperTagList, String consumerKitWrapperTagCreate,
                        String learningRecordStoreService, String weeklyStatistics,
                        String monthlyStatistics, String monthlyCalculatedStatistics,
                        String monthlyOfflineStatistics, String monthlyOfflinePersonalStatistics,
                        String offlineUserInformation, String nickname, String latestChapter,
                        String contentUnitVisit, String methods, String downloadables,
                        String downloadableTypes, String avatarOfflineBundle,
                        String avatarRepresentation, String avatarPurchased, String avatarPurchase,
                        String avatarWear, String avatarUndress, String assets, String feedbackAudio,
                        String storyline, String keyboards, String index,
                        String gamePacks, String currentPlace, String passwordRecoveryEmailCode,
                        String setNewPassword, String chatStart,
                        String chatCheckIsCorrect, String chatGetCorrection,
                        String chatSendMessage, String chatGetTranslation,String statisticsEvent, Date updatedAt) {
        // The assignments below follow the field list with updatedAt and the chat fields placed
        // out of order. Assignment order has no effect because each field is final and set exactly
        // once.
        this.id = id;
        this.subjects = subjects;
        this.subject = subject;
        this.chapters = chapters;
        this.chapter = chapter;
        this.contentUnit = contentUnit;
        this.slideshowContentUrl = slideshowContentUrl;
        this.slideshowZippedContentUrl = slideshowZippedContentUrl;
        this.slideshowTypes = slideshowTypes;
        this.profiles = profiles;
        this.visitedSubject = visitedSubject;
        this.anonymousSignUp = anonymousSignUp;
        this.anonymousSignIn = anonymousSignIn;
        this.signUp = signUp;
        this.signIn = signIn;
        this.signInSecretCode = signInSecretCode;
        this.secretCodeGenerate = secretCodeGenerate;
        this.refreshToken = refreshToken;
        this.generateUsers = generateUsers;
        this.generateUsersBatch = generateUsersBatch;
        this.setPassword = setPassword;
        this.usernameAvailable = usernameAvailable;
        this.emailAvailable = emailAvailable;
        this.deleteUser = deleteUser;
        this.translation = translation;
        this.languages = languages;
        this.contentLanguages = contentLanguages;
        this.subjectsTestIds = subjectsTestIds;
        this.subjectTestIds = subjectTestIds;
        this.subjectsChildrenUpdatedAt = subjectsChildrenUpdatedAt;
        this.groupColor = groupColor;
        this.score = score;
        this.scoreHistory = scoreHistory;
        this.consumerKitStoreService = consumerKitStoreService;
        this.consumerKitWrapperLibrary = consumerKitWrapperLibrary;
        this.consumerKitWrapperActive = consumerKitWrapperActive;
        this.consumerKitWrapperManage = consumerKitWrapperManage;
        this.consumerKitWrapperTagList = consumerKitWrapperTagList;
        this.consumerKitWrapperTagCreate = consumerKitWrapperTagCreate;
        this.learningRecordStoreService = learningRecordStoreService;
        this.weeklyStatistics = weeklyStatistics;
        this.monthlyStatistics = monthlyStatistics;
        this.monthlyCalculatedStatistics = monthlyCalculatedStatistics;
        this.monthlyOfflineStatistics = monthlyOfflineStatistics;
        this.monthlyOfflinePersonalStatistics = monthlyOfflinePersonalStatistics;
        this.offlineUserInformation = offlineUserInformation;
        this.nickname = nickname;
        this.latestChapter = latestChapter;
        this.contentUnitVisit = contentUnitVisit;
        this.methods = methods;
        this.downloadables = downloadables;
        this.downloadableTypes = downloadableTypes;
        this.avatarOfflineBundle = avatarOfflineBundle;
        this.avatarRepresentation = avatarRepresentation;
        this.avatarPurchased = avatarPurchased;
        this.avatarPurchase = avatarPurchase;
        this.avatarWear = avatarWear;
        this.avatarUndress = avatarUndress;
        this.assets = assets;
        this.feedbackAudio = feedbackAudio;
        this.storyline = storyline;
        this.keyboards = keyboards;
        this.updatedAt = updatedAt;
        this.currentPlace = currentPlace;
        this.index = index;
        this.gamePacks = gamePacks;
        this.passwordRecoveryEmailCode = passwordRecoveryEmailCode;
        this.setNewPassword = setNewPassword;
        this.chatGetTranslation = chatGetTranslation;
        this.chatCheckIsCorrect = chatCheckIsCorrect;
        this.chatStart = chatStart;
        this.chatSendMessage = chatSendMessage;
        this.chatGetCorrection = chatGetCorrection;
        this.statisticsEvent = statisticsEvent;
    }

    /**
     * Returns the stored local stamp, not any server-provided time. A row built by empty()
     * therefore reports zero milliseconds.
     */
    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Delegates entirely to UpToDateChecker with this object. The result is decided there, using
     * the same instance's fields, including getUpdatedAt.
     */
    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
