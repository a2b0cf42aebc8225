/*
 * Decides which activity class should open a content unit or user profile, and answers
 * chapter-type questions by delegating to the Chapters, Users and ContentUnits helpers. Both
 * content-unit lookups queue an analytics event before deciding. Both also return null when the
 * unit matches none of the known kinds, so callers must handle null. For consumer-kit units, the
 * published path follows a fixed precedence between the wrapper and native screens: the debug mode
 * string first, then the static Settings flag, then remote configuration.
 */
package de.dortevo.university.mobile.languageapplication.management;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Chapters;
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits;
import de.dortevo.university.mobile.languageapplication.data.tools.Users;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.ui.consumer.ConsumerKitWrapperActivity;
import de.dortevo.university.mobile.languageapplication.ui.consumer.unpublished.ConsumerKitWrapperUnPublishedActivity;
import de.dortevo.university.mobile.languageapplication.ui.consumerkit.ConsumerKitActivity;
import de.dortevo.university.mobile.languageapplication.ui.invalidcontentunit.InvalidContentUnitActivity;
import de.dortevo.university.mobile.languageapplication.ui.keyword.KeywordActivity;
import de.dortevo.university.mobile.languageapplication.ui.signin.SignInActivity;
import de.dortevo.university.mobile.languageapplication.ui.storyline.StorylineActivity;
import de.dortevo.university.mobile.languageapplication.ui.userprofile.UserProfileActivity;

import org.jalvavo.instancefactory.Fi;

public class ContentManager {
    private final RemoteConfig remoteConfig;
    private final AnalyticsEventManager analyticsEventManager;

    public ContentManager (final RemoteConfig remoteConfig, final AnalyticsEventManager analyticsEventManager) {
        this.remoteConfig = remoteConfig;
        this.analyticsEventManager = analyticsEventManager;
    }

    /**
     * Resolves both dependencies through Fi. The other constructor takes them directly.
     */
    public ContentManager () {
        this(
            Fi.get(RemoteConfig.class),
            Fi.get(AnalyticsEventManager.class)
        );
    }

    public boolean isChapterTest (final Chapter chapter) {
        return Chapters.isChapterTest(chapter);
    }

    public boolean isChapterAudioBook (final Chapter chapter) {
        return Chapters.isChapterAudioBook(chapter);
    }

    public boolean isChapterRefreshSkill (final Chapter chapter) {
        return Chapters.isChapterRefreshSkill(chapter);
    }

    /**
     * Anonymous users are sent to sign-in instead of a profile screen.
     */
    public Class<? extends AppCompatActivity> getUserProfileActivity (final User user) {
        if (Users.isAnonymous(user)) {
            return SignInActivity.class;
        } else {
            return UserProfileActivity.class;
        }
    }

    public Class<? extends AppCompatActivity> getContentActivity (final ContentUnit contentUnit) {
        // The event is queued on every call, including invalid or unrecognised units, before any
        // branch is taken.
        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.ContentUnitEvent(contentUnit));

        if (ContentUnits.isInvalid(contentUnit)) {
            return InvalidContentUnitActivity.class;
        } else if (ContentUnits.isStoryline(contentUnit)) {
            return StorylineActivity.class;
        } else if (ContentUnits.isConsumerKit(contentUnit)) {
            // A debug mode of exactly "wrapper" or "native" overrides both flags below. Any other
            // value, or null, falls through to Settings.forceConsumerKitWrapper and then
            // remoteConfig. For example, mode "native" with forceConsumerKitWrapper true still
            // yields ConsumerKitActivity.
            if (Settings.debugModeConsumerKitMode != null && Settings.debugModeConsumerKitMode.equals("wrapper")) {
                return ConsumerKitWrapperActivity.class;
            } else if (Settings.debugModeConsumerKitMode != null && Settings.debugModeConsumerKitMode.equals("native")) {
                return ConsumerKitActivity.class;
            } else if (Settings.forceConsumerKitWrapper) {
                return ConsumerKitWrapperActivity.class;
            } else if (remoteConfig.forceConsumerKitWrapper()) {
                return ConsumerKitWrapperActivity.class;
            } else {
                return ConsumerKitActivity.class;
            }
        } else {
            return null;
        }
    }

    /**
     * Same classification and analytics event as getContentActivity. Every consumer-kit branch
     * here yields ConsumerKitWrapperUnPublishedActivity, so the debug mode and the flags do not
     * change the result.
     */
    public Class<? extends AppCompatActivity> getUnpublishedContentActivity (final ContentUnit contentUnit) {
        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.ContentUnitEvent(contentUnit));

        if (ContentUnits.isInvalid(contentUnit)) {
            return InvalidContentUnitActivity.class;
        } else if (ContentUnits.isStoryline(contentUnit)) {
            return StorylineActivity.class;
        } else if (ContentUnits.isConsumerKit(contentUnit)) {
            if (Settings.debugModeConsumerKitMode != null && Settings.debugModeConsumerKitMode.equals("wrapper")) {
                return ConsumerKitWrapperUnPublishedActivity.class;
            } else if (Settings.debugModeConsumerKitMode != null && Settings.debugModeConsumerKitMode.equals("native")) {
                return ConsumerKitWrapperUnPublishedActivity.class;
            } else if (Settings.forceConsumerKitWrapper) {
                return ConsumerKitWrapperUnPublishedActivity.class;
            } else if (remoteConfig.forceConsumerKitWrapper()) {
                return ConsumerKitWrapperUnPublishedActivity.class;
            } else {
                return ConsumerKitWrapperUnPublishedActivity.class;
            }
        } else {
            return null;
        }
    }
    /**
     * Yields KeywordActivity when the unit has keywords or a preview image, otherwise null. No
     * analytics event is queued here.
     */
    public Class<? extends AppCompatActivity> getKeywordsActivity (final ContentUnit contentUnit) {
        return ContentUnits.hasKeywords(contentUnit) || ContentUnits.hasPreviewImage(contentUnit) ? KeywordActivity.class : null;
    }
}
