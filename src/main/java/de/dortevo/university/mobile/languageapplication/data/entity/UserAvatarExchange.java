/*
 * Plain holder, not a Room entity, carrying a user's whole avatar state as ids. It holds a body
 * and a representation id each for the avatar, the mini avatar and the room, plus the lists of
 * dressed and purchased item ids. It has no logic of its own; latestUpdate is only carried along,
 * and nothing here compares it.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;
import java.util.List;

/**
 * A user's avatar as ids, handed over in an exchange; latestUpdate tells which side is newer.
 */
public class UserAvatarExchange implements DataEntity {
    public final String userId;
    public final long avatarBody;
    public final long miniAvatarBody;
    public final long roomBody;
    public final long avatarRepresentation;
    public final long miniAvatarRepresentation;
    public final long roomRepresentation;
    public final List<Long> dressed;
    public final List<Long> purchased;
    public final Date latestUpdate;

    public UserAvatarExchange(final String userId,
                              final long avatarBody,
                              final long miniAvatarBody,
                              final long roomBody,
                              final long avatarRepresentation,
                              final long miniAvatarRepresentation,
                              final long roomRepresentation,
                              final List<Long> dressed,
                              final List<Long> purchased,
                              final Date latestUpdate) {
        this.userId = userId;
        this.avatarBody = avatarBody;
        this.miniAvatarBody = miniAvatarBody;
        this.roomBody = roomBody;
        this.avatarRepresentation = avatarRepresentation;
        this.miniAvatarRepresentation = miniAvatarRepresentation;
        this.roomRepresentation = roomRepresentation;
        // The two lists are stored as the references passed in, not copied, so later changes made
        // by the caller show up here too.
        this.dressed = dressed;
        this.purchased = purchased;
        this.latestUpdate = latestUpdate;
    }
}
