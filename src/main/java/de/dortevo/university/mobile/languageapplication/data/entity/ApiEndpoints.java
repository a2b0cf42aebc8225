package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.UpToDateChecker;

import java.util.Date;

/**
 * Holds one string per named endpoint, plus id and updatedAt. Every field is final and set once,
 * so a changed endpoint set needs a new object.
 */
public class ApiEndpoints implements ExpirableEntity {

    /**
     * Instances from empty() or the short constructor always get id 1, so they all share that id.
     */
    public final long id;

    public final String subjects;
    public final String subject;
    public final String chapters;
    public final String chapter;
    public final String contentUnit;
    public final String slideshowContentUrl;
    public final String slideshowZippedContentUrl;
    public final String slideshowTypes;
    public final String profiles;
    public final String visitedSubject;
    public final String anonymousSignUp;
    public final String anonymousSignIn;
    public final String signUp;
    public final String signIn;
    public final String signInSecretCode;
    public final String secretCodeGenerate;
    public final String refreshToken;
    public final String generateUsers;
    public final String generateUsersBatch;
    public final String setPassword;
    public final String usernameAvailable;
    public final String emailAvailable;
    public final String deleteUser;
    public final String translation;
    public final String languages;
    public final String contentLanguages;
    public final String subjectsTestIds;
    public final String subjectTestIds;
    public final String subjectsChildrenUpdatedAt;
    public final String groupColor;
    public final String score;
    public final String scoreHistory;
    public final String consumerKitStoreService;
    public final String consumerKitWrapperLibrary;
    public final String consumerKitWrapperActive;
    public final String consumerKitWrapperManage;
    public final String consumerKitWrapperTagList;
    public final String consumerKitWrapperTagCreate;
    public final String learningRecordStoreService;
    public final String weeklyStatistics;
    public final String monthlyStatistics;
    public final String monthlyCalculatedStatistics;
    public final String monthlyOfflineStatistics;
    public final String monthlyOfflinePersonalStatistics;
    public final String offlineUserInformation;
    public final String nickname;
    public final String latestChapter;
    public final String contentUnitVisit;
    public final String methods;
    public final String downloadables;
    public final String downloadableTypes;
    public final String avatarOfflineBundle;
    public final String avatarRepresentation;
    public final String avatarPurchased;
    public final String avatarPurchase;
    public final String avatarWear;
    public final String avatarUndress;
    public final String assets;
    public final String feedbackAudio;
    public final String storyline;
    public final String keyboards;
    /**
     * This is the only Date among the endpoint fields. It is declared between keyboards and
     * currentPlace, but it is the last argument of the full constructor.
     */
    public final Date updatedAt;
    public final String currentPlace;
    public final String index;
    public final String gamePacks;
    public final String passwordRecoveryEmailCode;
    public final String setNewPassword;
    public final String chatGetTranslation;
    public final String chatCheckIsCorrect;
    public final String chatStart;
    public final String chatSendMessage;
    public final String chatGetCorrection;
    public final String statisticsEvent;

    /**
     * Placeholder with all 72 endpoint strings null. updatedAt is the epoch (new Date(0)), not
     * null, so getUpdatedAt() returns a value here and it is the oldest possible timestamp. A new
     * endpoint field needs one more null here, before the Date.
     */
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
     * Builds a freshly fetched set: id is fixed at 1 and updatedAt is the current time. Every
     * parameter is a String taken by position, so swapping two of them still compiles. The
     * parameter order differs from the field order. Index, gamePacks and currentPlace follow
     * keyboards. The chat endpoints come as chatStart, chatCheckIsCorrect, chatGetCorrection,
     * chatSendMessage, chatGetTranslation.
     */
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
        // Delegates so there is only one list of assignments. The argument order here must match
        // the full constructor's parameters exactly, because the compiler cannot catch a swapped
        // String.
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
     * Full constructor with the caller's id and updatedAt. Nothing is null-checked, so any
     * endpoint, or updatedAt, can end up null.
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
        // Assigned by name, so the reordered chat parameters land in the right fields here. The
        // order matters only to callers.
        this.chatGetTranslation = chatGetTranslation;
        this.chatCheckIsCorrect = chatCheckIsCorrect;
        this.chatStart = chatStart;
        this.chatSendMessage = chatSendMessage;
        this.chatGetCorrection = chatGetCorrection;
        this.statisticsEvent = statisticsEvent;
    }

    /**
     * Timestamp used by the freshness check. It is null only when the full constructor was given
     * null.
     */
    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Freshness is decided by UpToDateChecker from this object, the same call every expirable
     * entity in this package makes.
     */
    @Override
    public boolean isUpToDate() {
        return UpToDateChecker.isUpToDate(this);
    }
}
