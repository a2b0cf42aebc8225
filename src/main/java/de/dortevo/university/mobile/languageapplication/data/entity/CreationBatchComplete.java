/*
 * Bundles one creation batch with everything tied to it: its user links, users, offline
 * authentications, virtual money, nicknames, avatars, nested lists of scores, score logs and Lrs
 * progress rows, and a pdf string. The constructor stores each reference as given without copying,
 * so the lists stay shared with the caller.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

public class CreationBatchComplete implements DataEntity {
    public final CreationBatch creationBatch;
    public final List<CreationBatchUser> creationBatchUsers;
    public final List<User> users;
    public final List<UserOfflineAuthentication> userOfflineAuthentications;
    public final List<VirtualMoney> virtualMoney;
    public final List<Nickname> nicknames;
    /**
     * Holds the nested Plain type of UserAvatar rather than UserAvatar itself.
     */
    public final List<UserAvatar.Plain> userAvatars;
    /**
     * This and the next three fields are lists of lists; the constructor does not check that their
     * outer sizes match each other or the users list.
     */
    public final List<List<Score>> scores;
    public final List<List<ScoreLog>> scoreLogs;
    public final List<List<LrsProgress>> lrsProgress;
    public final List<List<LrsProgressFailed>> lrsProgressFailed;
    /**
     * Kept as a plain string; this class does not parse it.
     */
    public final String pdf;

    public CreationBatchComplete(
            final CreationBatch creationBatch,
            final List<CreationBatchUser> creationBatchUsers,
            final List<User> users,
            final List<UserOfflineAuthentication> userOfflineAuthentications,
            final List<VirtualMoney> virtualMoney,
            final List<Nickname> nicknames,
            final List<UserAvatar.Plain> userAvatars,
            final List<List<Score>> scores,
            final List<List<ScoreLog>> scoreLogs,
            final List<List<LrsProgress>> lrsProgress,
            final List<List<LrsProgressFailed>> lrsProgressFailed,
            final String pdf) {
        this.creationBatch = creationBatch;
        this.creationBatchUsers = creationBatchUsers;
        this.users = users;
        this.userOfflineAuthentications = userOfflineAuthentications;
        this.virtualMoney = virtualMoney;
        this.nicknames = nicknames;
        this.userAvatars = userAvatars;
        this.scores = scores;
        this.scoreLogs = scoreLogs;
        this.lrsProgress = lrsProgress;
        this.lrsProgressFailed = lrsProgressFailed;
        this.pdf = pdf;
    }
}
