/*
 * Declares the Room database that holds the app's tables, and a static registry with one instance
 * per database file name. currentName picks the file that getInstance() without an argument
 * returns. changeDatabase only moves that pointer, and deleteDatabase closes one registered
 * instance and removes its file. Every static method takes the same class lock, so the registry
 * and currentName are never read and written at once. An instance is a snapshot of the choice made
 * when it was fetched. Code that keeps it, or its DAOs, stays on that file after a later
 * changeDatabase. Any later change to the entities needs a higher version and a matching Migration
 * in MIGRATIONS, because the builder sets no destructive fallback.
 */
package de.dortevo.university.mobile.languageapplication.data;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;

import de.dortevo.university.mobile.languageapplication.data.dao.ActivityFeedbackDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ApiEndpointsDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ApplicationProfileDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AssetsDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AudioFeedbackDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleBodyItemDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleBodySlotDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleItemDao;
import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleSlotDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ChapterDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ConsumerKitWrapperDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ContentUnitDao;
import de.dortevo.university.mobile.languageapplication.data.dao.CreationBatchDao;
import de.dortevo.university.mobile.languageapplication.data.dao.CreationBatchUserDao;
import de.dortevo.university.mobile.languageapplication.data.dao.DownloadableDao;
import de.dortevo.university.mobile.languageapplication.data.dao.DownloadableTypeDao;
import de.dortevo.university.mobile.languageapplication.data.dao.GamePackDao;
import de.dortevo.university.mobile.languageapplication.data.dao.KeyboardsDao;
import de.dortevo.university.mobile.languageapplication.data.dao.KeywordDao;
import de.dortevo.university.mobile.languageapplication.data.dao.LanguageDao;
import de.dortevo.university.mobile.languageapplication.data.dao.LatestUserChapterDao;
import de.dortevo.university.mobile.languageapplication.data.dao.LrsProgressDao;
import de.dortevo.university.mobile.languageapplication.data.dao.LrsProgressFailedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.MeshLogDao;
import de.dortevo.university.mobile.languageapplication.data.dao.MeshSettingsDao;
import de.dortevo.university.mobile.languageapplication.data.dao.MeshWhitelistDao;
import de.dortevo.university.mobile.languageapplication.data.dao.MessageDao;
import de.dortevo.university.mobile.languageapplication.data.dao.MethodDao;
import de.dortevo.university.mobile.languageapplication.data.dao.MonthlyOfflineScoreDao;
import de.dortevo.university.mobile.languageapplication.data.dao.NicknameDao;
import de.dortevo.university.mobile.languageapplication.data.dao.PushNotificationDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ReleaseApkDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ReleaseNotesDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ScoreDao;
import de.dortevo.university.mobile.languageapplication.data.dao.ScoreLogDao;
import de.dortevo.university.mobile.languageapplication.data.dao.SlideshowTypeDao;
import de.dortevo.university.mobile.languageapplication.data.dao.SpotClientConfigurationDao;
import de.dortevo.university.mobile.languageapplication.data.dao.SpotServerConfigurationDao;
import de.dortevo.university.mobile.languageapplication.data.dao.SubjectDao;
import de.dortevo.university.mobile.languageapplication.data.dao.TranslationTermDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarBodyDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemDressedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserAvatarItemPurchasedDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserLogDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserMessageStatusDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserOfflineAuthenticationDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserOfflineInformationDao;
import de.dortevo.university.mobile.languageapplication.data.dao.UserPreferencesDao;
import de.dortevo.university.mobile.languageapplication.data.dao.VirtualMoneyDao;

import de.dortevo.university.mobile.languageapplication.data.entity.ActivityFeedback;
import de.dortevo.university.mobile.languageapplication.data.entity.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.data.entity.ApplicationProfile;
import de.dortevo.university.mobile.languageapplication.data.entity.Asset;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBody;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodyItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleBodySlot;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleItem;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundleSlot;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatch;
import de.dortevo.university.mobile.languageapplication.data.entity.CreationBatchUser;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;
import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;
import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyword;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.LatestUserChapter;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgressFailed;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshLog;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.data.entity.Message;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.data.entity.MonthlyOfflineScore;
import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;
import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;
import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseApk;
import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarBody;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemDressed;
import de.dortevo.university.mobile.languageapplication.data.entity.UserAvatarItemPurchased;
import de.dortevo.university.mobile.languageapplication.data.entity.UserLog;
import de.dortevo.university.mobile.languageapplication.data.entity.UserMessageStatus;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineAuthentication;
import de.dortevo.university.mobile.languageapplication.data.entity.UserOfflineInformation;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.data.entity.VirtualMoney;

import de.dortevo.university.mobile.languageapplication.data.migration.Migration_3_4;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_4_5;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_5_6;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_6_7;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_7_8;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_8_9;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_23_24;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_24_25;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_25_26;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_26_27;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_27_28;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_28_29;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_29_30;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_30_31;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_31_32;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_32_33;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_33_34;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_34_35;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_35_36;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_36_37;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_37_38;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_38_39;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_39_40;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_40_41;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_41_42;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_42_43;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_43_44;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_44_45;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_45_46;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_46_47;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_47_48;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_48_49;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_49_50;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_50_51;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_51_52;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_52_53;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_53_54;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_54_55;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_55_56;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_56_57;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_57_58;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_58_59;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_59_60;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_60_61;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_61_62;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_62_63;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_63_64;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_64_65;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_65_66;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_66_67;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_67_68;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_68_69;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_69_70;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_70_71;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_71_72;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_72_73;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_73_74;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_74_75;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_75_76;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_76_77;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_77_78;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_78_79;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_79_80;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_80_81;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_81_82;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_82_83;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_83_84;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_84_85;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_85_86;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_86_87;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_87_88;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_88_89;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_89_90;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_90_91;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_91_92;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_92_93;
import de.dortevo.university.mobile.languageapplication.data.migration.Migration_93_94;

import de.dortevo.university.mobile.languageapplication.data.tools.Converters;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import java.util.HashMap;
import java.util.Map;

import org.jalvavo.instancefactory.StaticallyInstantiable;

/**
 * The app's Room database, one instance per database file. Fi.get(ApplicationDatabase.class)
 * returns the current one: "application.db", or the file chosen with changeDatabase (the
 * classroom server's copy). An older file is brought to version 94 through the migrations below.
 */
@Database(
        entities = {
                ActivityFeedback.class,
                ApiEndpoints.class,
                ApplicationProfile.class,
                Asset.class,
                AudioFeedback.class,
                AvatarOfflineBundle.class,
                AvatarOfflineBundleBody.class,
                AvatarOfflineBundleBodyItem.class,
                AvatarOfflineBundleBodySlot.class,
                AvatarOfflineBundleItem.class,
                AvatarOfflineBundleSlot.class,
                Chapter.class,
                ConsumerKitWrapper.class,
                ContentUnit.class,
                CreationBatch.class,
                CreationBatchUser.class,
                Downloadable.class,
                DownloadableType.class,
                GamePack.class,
                Keyboard.class,
                Keyword.class,
                Language.class,
                LatestUserChapter.class,
                LrsProgress.class,
                LrsProgressFailed.class,
                MeshLog.class,
                MeshSettings.class,
                MeshWhitelist.class,
                Message.class,
                Method.class,
                MonthlyOfflineScore.class,
                Nickname.class,
                PushNotification.class,
                ReleaseApk.class,
                ReleaseNote.class,
                Score.class,
                ScoreLog.class,
                SlideshowType.class,
                SpotClientConfiguration.class,
                SpotServerConfiguration.class,
                Subject.class,
                TranslationTerm.class,
                User.class,
                UserAvatarBody.class,
                UserAvatarItemDressed.class,
                UserAvatarItemPurchased.class,
                UserLog.class,
                UserMessageStatus.class,
                UserOfflineAuthentication.class,
                UserOfflineInformation.class,
                UserPreferences.class,
                VirtualMoney.class
        },
        version = 94,
        exportSchema = false
)
@TypeConverters(Converters.class)
@StaticallyInstantiable
public abstract class ApplicationDatabase extends RoomDatabase {
    // File name that currentName starts with and that changeDatabase(null) returns to. Room
    // resolves a plain name like this inside the app's database directory.
    public static final String DEFAULT_NAME = "application.db";

    // Room links these steps by their start and end versions, not by their order in the array, and
    // runs the chain it finds the first time an older file is opened. Each entry moves one
    // version. For example, a file at version 30 runs 30_31, 31_32 and so on through 93_94, 64
    // steps in all, before any query is served. A file already at 94 runs none of them. The same
    // array is handed to the builder of every instance, so the database file and the file chosen
    // with changeDatabase both upgrade the same way.
    private static final Migration[] MIGRATIONS = {
            new Migration_3_4(),
            new Migration_4_5(),
            new Migration_5_6(),
            new Migration_6_7(),
            new Migration_7_8(),
            new Migration_8_9(),
            new Migration_23_24(),
            new Migration_24_25(),
            new Migration_25_26(),
            new Migration_26_27(),
            new Migration_27_28(),
            new Migration_28_29(),
            new Migration_29_30(),
            new Migration_30_31(),
            new Migration_31_32(),
            new Migration_32_33(),
            new Migration_33_34(),
            new Migration_34_35(),
            new Migration_35_36(),
            new Migration_36_37(),
            new Migration_37_38(),
            new Migration_38_39(),
            new Migration_39_40(),
            new Migration_40_41(),
            new Migration_41_42(),
            new Migration_42_43(),
            new Migration_43_44(),
            new Migration_44_45(),
            new Migration_45_46(),
            new Migration_46_47(),
            new Migration_47_48(),
            new Migration_48_49(),
            new Migration_49_50(),
            new Migration_50_51(),
            new Migration_51_52(),
            new Migration_52_53(),
            new Migration_53_54(),
            new Migration_54_55(),
            new Migration_55_56(),
            new Migration_56_57(),
            new Migration_57_58(),
            new Migration_58_59(),
            new Migration_59_60(),
            new Migration_60_61(),
            new Migration_61_62(),
            new Migration_62_63(),
            new Migration_63_64(),
            new Migration_64_65(),
            new Migration_65_66(),
            new Migration_66_67(),
            new Migration_67_68(),
            new Migration_68_69(),
            new Migration_69_70(),
            new Migration_70_71(),
            new Migration_71_72(),
            new Migration_72_73(),
            new Migration_73_74(),
            new Migration_74_75(),
            new Migration_75_76(),
            new Migration_76_77(),
            new Migration_77_78(),
            new Migration_78_79(),
            new Migration_79_80(),
            new Migration_80_81(),
            new Migration_81_82(),
            new Migration_82_83(),
            new Migration_83_84(),
            new Migration_84_85(),
            new Migration_85_86(),
            new Migration_86_87(),
            new Migration_87_88(),
            new Migration_88_89(),
            new Migration_89_90(),
            new Migration_90_91(),
            new Migration_91_92(),
            new Migration_92_93(),
            new Migration_93_94()
    };

    // Open instances keyed by the exact name string passed to getInstance. The HashMap itself is
    // not thread-safe. It is only touched inside the static synchronized methods, so the class
    // lock guards it. An entry is removed only by deleteDatabase. Files left by changeDatabase
    // stay registered and open.
    private static final Map<String, ApplicationDatabase> instances = new HashMap<>();

    // Never null, because changeDatabase turns null into DEFAULT_NAME. It is read and written only
    // under the class lock.
    private static String currentName = DEFAULT_NAME;

    // Room's annotation processor generates the implementations of these abstract accessors in a
    // subclass that build() returns. Each DAO runs its queries against the file of the instance it
    // came from, not against whichever file is current later.
    public abstract ActivityFeedbackDao activityFeedbackDao();

    public abstract ApiEndpointsDao apiEndpointsDao();

    public abstract ApplicationProfileDao applicationProfileDao();

    public abstract AssetsDao assetsDao();

    public abstract AudioFeedbackDao audioFeedbackDao();

    public abstract AvatarOfflineBundleBodyDao avatarOfflineBundleBodyDao();

    public abstract AvatarOfflineBundleBodyItemDao avatarOfflineBundleBodyItemDao();

    public abstract AvatarOfflineBundleBodySlotDao avatarOfflineBundleBodySlotDao();

    public abstract AvatarOfflineBundleDao avatarOfflineBundleDao();

    public abstract AvatarOfflineBundleItemDao avatarOfflineBundleItemDao();

    public abstract AvatarOfflineBundleSlotDao avatarOfflineBundleSlotDao();

    public abstract ChapterDao chapterDao();

    public abstract ConsumerKitWrapperDao consumerKitWrapperDao();

    public abstract ContentUnitDao contentUnitDao();

    public abstract CreationBatchDao creationBatchDao();

    public abstract CreationBatchUserDao creationBatchUserDao();

    public abstract DownloadableDao downloadableDao();

    public abstract DownloadableTypeDao downloadableTypeDao();

    public abstract GamePackDao gamePackDao();

    public abstract KeyboardsDao keyboardsDao();

    public abstract KeywordDao keywordDao();

    public abstract LanguageDao languageDao();

    public abstract LatestUserChapterDao latestUserChapterDao();

    public abstract LrsProgressDao lrsProgressDao();

    public abstract LrsProgressFailedDao lrsProgressFailedDao();

    public abstract MeshLogDao meshLogDao();

    public abstract MeshSettingsDao meshSettingsDao();

    public abstract MeshWhitelistDao meshWhitelistDao();

    public abstract MessageDao messageDao();

    public abstract MethodDao methodDao();

    public abstract MonthlyOfflineScoreDao monthlyOfflineScoreDao();

    public abstract NicknameDao nicknameDao();

    public abstract PushNotificationDao pushNotificationDao();

    public abstract ReleaseApkDao releaseApkDao();

    public abstract ReleaseNotesDao releaseNotesDao();

    public abstract ScoreDao scoreDao();

    public abstract ScoreLogDao scoreLogDao();

    public abstract SlideshowTypeDao slideshowTypeDao();

    public abstract SpotClientConfigurationDao spotClientConfigurationDao();

    public abstract SpotServerConfigurationDao spotServerConfigurationDao();

    public abstract SubjectDao subjectDao();

    public abstract TranslationTermDao translationTermDao();

    public abstract UserAvatarBodyDao userAvatarBodyDao();

    public abstract UserAvatarItemDressedDao userAvatarItemDressedDao();

    public abstract UserAvatarItemPurchasedDao userAvatarItemPurchasedDao();

    public abstract UserDao userDao();

    public abstract UserLogDao userLogDao();

    public abstract UserMessageStatusDao userMessageStatusDao();

    public abstract UserOfflineAuthenticationDao userOfflineAuthenticationDao();

    public abstract UserOfflineInformationDao userOfflineInformationDao();

    public abstract UserPreferencesDao userPreferencesDao();

    public abstract VirtualMoneyDao virtualMoneyDao();

    /**
     * The database the app currently works with.
     */
    public static synchronized ApplicationDatabase getInstance() {
        // Reads currentName under the same lock as changeDatabase, so a concurrent switch is seen
        // either completely or not at all. The nested call to the overload re-enters the lock the
        // thread already holds.
        return getInstance(currentName);
    }

    /**
     * Opens the named database file once; later calls return the same instance.
     */
    public static synchronized ApplicationDatabase getInstance(final String name) {
        // Names are compared as strings. So "application.db" and a full path to the same file
        // would count as two keys and get two separate instances.
        ApplicationDatabase instance = instances.get(name);
        // Null here means the name was never opened in this process, or was removed by
        // deleteDatabase since.
        if (instance == null) {
            // build() does not touch the file yet. Room opens it, creates the tables at version 94
            // for a new file, or runs the MIGRATIONS chain for an older one, on the first query or
            // other use of the open helper. So migration failures show up at that first use, not
            // in this method. The builder does not allow main-thread queries, so Room rejects
            // blocking DAO calls made on the main thread. The context comes from
            // ApplicationContext, not from the caller, so any caller may open a file.
            instance = Room
                    .databaseBuilder(ApplicationContext.getInstance(), ApplicationDatabase.class, name)
                    .addMigrations(MIGRATIONS)
                    .build();
            // Registered at once, before the file is opened, so every later call with the same
            // name gets this object and never builds a second one.
            instances.put(name, instance);
        }
        // Never null: either the registered instance or the one just built and registered.
        return instance;
    }

    /**
     * Closes the named database and deletes its file; the next getInstance creates it anew.
     */
    public static synchronized void deleteDatabase(final String name) {
        // Taken out of the registry first. After this method returns, getInstance builds a new
        // object rather than handing out the closed one.
        final ApplicationDatabase instance = instances.remove(name);
        // A name that was never opened, or was already deleted, has nothing to close; its file is
        // still deleted below.
        if (instance != null) {
            // Closing releases this instance's connection before the file goes away. Callers that
            // still hold this object or its DAOs hold a closed database.
            instance.close();
        }
        // Context.deleteDatabase also removes SQLite's journal and WAL companion files. It returns
        // false when nothing exists, and that result is ignored, so deleting an unknown name is
        // not an error. currentName is left alone. If the deleted file was current, the next
        // getInstance() builds a fresh, empty database at version 94 under the same name, and no
        // migrations run.
        ApplicationContext.getInstance().deleteDatabase(name);
    }

    /**
     * Makes the named database the current one; null goes back to the default.
     */
    public static synchronized void changeDatabase(final String name) {
        // Only the name changes. No file is opened, closed or deleted, and the previous instance
        // stays registered and open. For example, changeDatabase("x.db") followed by getInstance()
        // builds and registers "x.db"; changeDatabase(null) followed by getInstance() then returns
        // the already registered "application.db" instance without reopening it.
        currentName = name != null ? name : DEFAULT_NAME;
    }
}
