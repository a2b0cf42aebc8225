/*
 * Keeps session values in memory, such as an authentication key, a password-set token, a copy of
 * the profile thumbnail and a temporary username, along with one-shot flags that let callers run a
 * prompt or a check only once. Most values follow a get/set/has/reset pattern, where reset means
 * null or false. Subject ids and user ids are kept in lists that refuse duplicates, so they act as
 * small sets. Completed score-log events are remembered per user id as string keys, so a repeated
 * event can be recognised as already handled. Nothing is persisted; every value lives only as long
 * as this instance.
 */
package de.dortevo.university.mobile.languageapplication.management;

import android.graphics.Bitmap;

import de.dortevo.university.mobile.languageapplication.data.entity.ScoreLog;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.score.ScoreLogCompleteEvent;
import de.dortevo.university.mobile.languageapplication.ui.downloads.downloaddetails.DownloadDetailListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemporaryDataKeeperManager {
    private String authenticationKey;
    private String passwordSetToken;
    private Bitmap userProfileThumbnailBitmap;
    private boolean hasFetchedAvatarOfflineBundle;
    private String username;

    private boolean userHasNoSubject;
    private boolean userShallPickLanguage;

    /**
     * Used as sets: the add methods check contains first, so each subject id appears at most once,
     * and every lookup is a linear scan.
     */
    private List<Long> subjectsWithPendingUpdates = new ArrayList<>();
    private List<Long> subjectsCheckedForUpdates = new ArrayList<>();

    private boolean lrsProgressUploaderTriggered;
    /**
     * Users who have responded since the latest trigger; cleared each time
     * lrsProgressUploaderTriggered() runs.
     */
    private List<String> usersReactedOnLrsProgressUploaderTriggered = new ArrayList<>();

    private boolean userReceivedTeacherRoleHandled;
    /**
     * Maps a user id to the keys built by generateScoreLogKey for the events already logged for
     * that user.
     */
    private Map<String, List<String>> scoreLogCompleteEvents = new HashMap<>();

    private boolean failedLoadingAvatarsAlreadyShown;
    private boolean alreadyCheckedForUpdatesInDownloads;
    /**
     * Stays UPDATE_AVAILABLE until a caller sets another status.
     */
    private DownloadDetailListItem.Status allDownloadableDownloadedStatus = DownloadDetailListItem.Status.UPDATE_AVAILABLE;

    public String getAuthenticationKey() {
        return authenticationKey;
    }

    /**
     * Null and empty strings both clear the key, so hasAuthenticationKey() is false for either;
     * only a non-empty value is stored.
     */
    public void setAuthenticationKey(final String authenticationKey) {
        if ((authenticationKey == null) || authenticationKey.isEmpty()) {
            resetAuthenticationKey();
        } else {
            this.authenticationKey = authenticationKey;
        }
    }

    public void resetAuthenticationKey() {
        this.authenticationKey = null;
    }

    public boolean hasAuthenticationKey() {
        return this.authenticationKey != null;
    }

    public String getPasswordSetToken() {
        return passwordSetToken;
    }

    public void setPasswordSetToken(final String passwordSetToken) {
        this.passwordSetToken = passwordSetToken;
    }

    public boolean hasPasswordSetToken() {
        return this.passwordSetToken != null;
    }

    public void resetPasswordSetToken() {
        this.passwordSetToken = null;
    }

    /**
     * Returns a new mutable copy, so callers cannot change the stored bitmap; the field is
     * dereferenced, so check hasUserProfileThumbnailBitmap() first.
     */
    public Bitmap getUserProfileThumbnailBitmap() {
        return userProfileThumbnailBitmap.copy(
                userProfileThumbnailBitmap.getConfig(),
                true
        );
    }

    /**
     * Stores a separate mutable copy, so later changes to the caller's bitmap do not reach the
     * stored one; the argument must not be null.
     */
    public void setUserProfileThumbnailBitmap(final Bitmap userProfileThumbnailBitmap) {
        this.userProfileThumbnailBitmap = userProfileThumbnailBitmap.copy(
                userProfileThumbnailBitmap.getConfig(),
                true
        );
    }

    public void resetUserProfileThumbnailBitmap() {
        this.userProfileThumbnailBitmap = null;
    }

    public boolean hasUserProfileThumbnailBitmap() {
        return this.userProfileThumbnailBitmap != null;
    }

    /**
     * Raises the pick-language flag only on the change from having a subject to having none;
     * repeated calls do not raise it again until userHasSubject() has cleared the state.
     */
    public void userHasNoSubject() {
        if (!this.userHasNoSubject) {
            this.userHasNoSubject = true;

            this.userShallPickLanguage = true;
        }
    }

    public void userHasSubject() {
        this.userHasNoSubject = false;
    }

    /**
     * Returns whether the user shall pick a language and clears the flag.
     */
    public boolean shallUserPickLanguage() {
        boolean result = this.userShallPickLanguage;

        // Clearing after the read means a second call returns false until userHasNoSubject()
        // raises the flag again after userHasSubject().
        this.userShallPickLanguage = false;

        return result;
    }

    public void addPendingSubjectToUpdate(final long subjectId) {
        if (!this.subjectsWithPendingUpdates.contains(subjectId)) {
            this.subjectsWithPendingUpdates.add(subjectId);
        }
    }

    public void removePendingSubjectToUpdate(final long subjectId) {
        // A primitive long cannot select List.remove(int), so subjectId is boxed and removed by
        // value; an id that is not in the list is ignored.
        this.subjectsWithPendingUpdates.remove(subjectId);
    }

    public boolean isSubjectPendingToUpdate(final long subjectId) {
        return this.subjectsWithPendingUpdates.contains(subjectId);
    }

    public void addSubjectAsCheckedForUpdate(final long subjectId) {
        if (!this.subjectsCheckedForUpdates.contains(subjectId)) {
            this.subjectsCheckedForUpdates.add(subjectId);
        }
    }

    public void removeSubjectAsCheckedForUpdate(final long subjectId) {
        this.subjectsCheckedForUpdates.remove(subjectId);
    }

    public boolean isSubjectCheckedForUpdate(final long subjectId) {
        return this.subjectsCheckedForUpdates.contains(subjectId);
    }

    /**
     * Starts a new round: the flag is set and the record of who reacted is emptied, so every user
     * must react again; nothing here sets the flag back to false.
     */
    public void lrsProgressUploaderTriggered() {
        this.lrsProgressUploaderTriggered = true;

        this.usersReactedOnLrsProgressUploaderTriggered.clear();
    }

    public void usersReactedOnLrsProgressUploaderTriggered(final String userId) {
        if (!this.usersReactedOnLrsProgressUploaderTriggered.contains(userId)) {
            this.usersReactedOnLrsProgressUploaderTriggered.add(userId);
        }
    }

    public boolean hasUserReactedOnLrsProgressUploaderTriggered(final String userId) {
        return this.usersReactedOnLrsProgressUploaderTriggered.contains(userId);
    }

    /**
     * True only after a trigger and before this user has reacted, e.g. after a trigger, reacting
     * as "a" makes this false for "a" but leaves it true for "b".
     */
    public boolean shallUserReactOnLrsProgressUploaderTriggered(final String userId) {
        return this.lrsProgressUploaderTriggered && !this.hasUserReactedOnLrsProgressUploaderTriggered(userId);
    }

    public void userReceivedTeacherRoleHandled() {
        this.userReceivedTeacherRoleHandled = true;
    }

    public boolean hasUserReceivedTeacherRoleBeenHandled() {
        return this.userReceivedTeacherRoleHandled;
    }

    public void resetUserReceivedTeacherRoleHandled() {
        this.userReceivedTeacherRoleHandled = false;
    }

    /**
     * Events without a user are ignored. The key is appended without a duplicate check, so logging
     * the same event twice stores it twice, which the contains lookup treats the same as once.
     */
    public void logScoreLogCompleteEvent(final ScoreLogCompleteEvent scoreLogCompleteEvent) {
        User user = scoreLogCompleteEvent.user;
        if (user != null) {
            if (!this.scoreLogCompleteEvents.containsKey(user.userId)) {
                this.scoreLogCompleteEvents.put(
                        user.userId,
                        new ArrayList<>()
                );
            }
            this.scoreLogCompleteEvents.get(user.userId).add(
                    generateScoreLogKey(scoreLogCompleteEvent.scoreLog)
            );
        }
    }

    /**
     * Rebuilds the same key as logScoreLogCompleteEvent; an event with no user, or with no entry
     * for its user, counts as not handled.
     */
    public boolean isScoreLogCompleteEventHandled(final ScoreLogCompleteEvent scoreLogCompleteEvent) {
        User user = scoreLogCompleteEvent.user;
        return (user != null) && this.scoreLogCompleteEvents.containsKey(user.userId) &&
                this.scoreLogCompleteEvents.get(user.userId).contains(
                        generateScoreLogKey(scoreLogCompleteEvent.scoreLog)
                );
    }

    public void resetScoreLogCompleteEvents() {
        this.scoreLogCompleteEvents.clear();
    }

    private String generateScoreLogKey(final ScoreLog scoreLog) {
        // Joins content unit id, value and update time with dots, e.g. 7, 3 and 100 give
        // "7.3.100"; logs that agree on all three share a key.
        return scoreLog.contentUnitId + "." + scoreLog.value + "." + scoreLog.updatedAt;
    }

    public boolean isFailedLoadingAvatarsAlreadyShown() {
        return failedLoadingAvatarsAlreadyShown;
    }

    /**
     * Stays set until resetFailedLoadingAvatarsAlreadyShown(), so the failure notice is shown once
     * per reset.
     */
    public void showFailedLoadingAvatars() {
        this.failedLoadingAvatarsAlreadyShown = true;
    }

    public void resetFailedLoadingAvatarsAlreadyShown() {
        this.failedLoadingAvatarsAlreadyShown = false;
    }

    public boolean hasAlreadyCheckedForUpdatesInDownloads() {
        return this.alreadyCheckedForUpdatesInDownloads;
    }

    /**
     * Remains true until resetAlreadyCheckedForUpdatesInDownloads() clears it.
     */
    public void checkedForUpdatesInDownloads() {
        this.alreadyCheckedForUpdatesInDownloads = true;
    }

    public void resetAlreadyCheckedForUpdatesInDownloads() {
        this.alreadyCheckedForUpdatesInDownloads = false;
    }

    public DownloadDetailListItem.Status getAllDownloadableDownloadStatus() {
        return this.allDownloadableDownloadedStatus;
    }

    public void setAllDownloadableDownloadStatus(final DownloadDetailListItem.Status allDownloadableDownloadedStatus) {
        this.allDownloadableDownloadedStatus = allDownloadableDownloadedStatus;
    }

    public void setHasFetchedAvatarOfflineBundle(boolean fetched) {
        hasFetchedAvatarOfflineBundle = fetched;
    }

    public boolean hasFetchedAvatarOfflineBundle() {
        return hasFetchedAvatarOfflineBundle;
    }

    /**
     * Null until setTempUsername and again after resetTempUsername.
     */
    public String getTempUsername() {
        return username;
    }

    public void setTempUsername(String username) {
        this.username = username;
    }

    public void resetTempUsername() {
        this.username = null;
    }
}
