/*
 * Central set of string keys, plus a few fixed values, that name data stored in extras and
 * bundles, so the code that writes an entry and the code that reads it use the same spelling. Each
 * constant is only a name, and the type stored under a key is decided by the code that uses it.
 * Most key strings match their constant name in camel case, but several do not, so callers should
 * always use the constant rather than typing the literal.
 */
package de.dortevo.university.mobile.languageapplication.ui.common;

public class IntentParameters {
    public static final String URL = "url";
    public static final String USERNAME = "username";
    public static final String NICKNAME = "nickname";
    public static final String AUTHENTICATION_KEY = "authenticationKey";
    public static final String USER = "user";
    public static final String NEARBY_CLASSROOM = "nearbyClassroom";
    public static final String SPOT_SERVER = "spotServer";
    public static final String LANGUAGES = "languages";
    public static final String PASSWORD_RECOVERY_CODE_ID = "passwordRecoveryCodeId";
    public static final String IS_LEVEL_TEST = "isLevelTest";
    public static final String DIPLOMA_FILE_NAME = "diplomaFileName";
    public static final String STUDENT = "student";
    public static final String QR_CODE = "qrCode";
    public static final String QR_CODE_ADD_TEACHER_PERMISSION = "qrCodeAddTeacherPermission";
    public static final String QR_CODE_ADVANCED_SETTINGS = "qrCodeAdvancedSettings";
    public static final String DIPLOMA_TITLE = "diplomaTitle";
    public static final String DIPLOMA_INTRO = "diplomaIntro";
    public static final String DIPLOMA_STUDENT_NAME = "diplomaStudentName";
    public static final String DIPLOMA_DETAILS = "diplomaDetails";
    public static final String DIPLOMA_TEACHER = "diplomaTeacher";
    public static final String DIPLOMA_PASSED = "diplomaPassed";
    public static final String DIPLOMA_HEADER = "diplomaHeader";
    public static final String DIPLOMA_IS_RTL = "diplomaIsRtl";
    public static final String QR_ADD_EXISTING_MODE = "qrAddExistingMode";
    public static final String LANGUAGE = "language";

    public static final String ROLE = "role";
    public static final String IDS = "ids";
    public static final String SIZE = "size";
    public static final String FROM_SETTINGS = "fromSettings";
    public static final String SUBJECT_ID = "subjectId";
    public static final String STUDENT_GROUP = "studentGroup";
    /**
     * CONTENT_TYPE is a key, and the three constants after it are the values expected under that
     * key, not keys themselves.
     */
    public static final String CONTENT_TYPE = "contentType";
    public static final String CONTENT_TYPE_PDF = "pdf";
    public static final String CONTENT_TYPE_VIDEO = "video";
    public static final String CONTENT_TYPE_WEB = "web";
    public static final String SPOT_SETTINGS_POPUP = "spotSettingsPopup";
    public static final String SPOT_SETTINGS_NO_CAMERA = "spotSettingsNoCamera";
    public static final String TYPE = "tsype";
    public static final String STUDENT_ID = "studentId";
    public static final String SHOW_DIPLOMA = "showDiploma";
    /**
     * The stored string uses underscores, unlike most of its neighbours; REVIEW_MODE_SUBJECT below
     * follows the same pattern.
     */
    public static final String REVIEW_MODE = "review_mode";
    public static final String REPEATING = "repeating";
    public static final String NON_INTERACTIVE = "nonInteractive";
    public static final String RANDOM = "random";
    public static final String ONE_TIME_ONLY = "oneTimeOnly";
    public static final String CONTENT_UNIT_ID = "contentUnitId";
    /**
     * The stored key is contentDescription, so a literal guessed from the constant's name would
     * not match it.
     */
    public static final String CONTENT_UNIT_DESC = "contentDescription";
    public static final String HANDLER = "handler";
    public static final String CONTENT_UNIT = "contentUnit";
    public static final String CONTENT_UNITS = "contentUnits";
    public static final String TITLE = "title";
    public static final String CHAPTER_ID = "chapterId";
    public static final String SLIDE_SHOW_ID = "slideShowId";
    public static final String CONTENT_UNIT_UNPUBLISHED = "contentUnitUnPublished";
    /**
     * Holds a fully qualified class name rather than a short key like the others.
     */
    public static final String CONSUMER_KIT_UNPUBLISHED_ACTION = "de.dortevo.university.consumerkit.example.ui.SlideshowRunnerActivity";
    public static int CLEAR_BACK_STACK = 872448000;
    public static final String ADDED_STUDENTS = "addedStudents";
    public static final String METHOD = "method";
    public static final String HIDE_HEADER = "hideHeader";
    public static final String HIDE_CLOSE = "hideClose";
    public static final String SHOW_BACK = "showBack";
    public static final String EXCEPTION = "exception";
    /**
     * COMPLETE_MODE is a key, and the two constants that follow are the values expected under it.
     */
    public static final String COMPLETE_MODE = "completeMode";
    public static final String COMPLETE_CLEAN = "clean";
    public static final String COMPLETE_JUST_FINISH = "justFinish";
    public static final String NOTE = "note";
    public static final String REVIEW_MODE_SUBJECT = "review_mode_subject";
    public static final String SET_PRIVACY_ONLY = "setPrivacyOnly";
    /**
     * These generic keys carry no fixed meaning here; what each holds is set by the code that
     * reads and writes it.
     */
    public static final String ACTION = "action";
    public static final String EXTRA = "extra";
    public static final String ID = "id";
    public static final String ACTIVITY_BUNDLE = "activityBundle";
}
