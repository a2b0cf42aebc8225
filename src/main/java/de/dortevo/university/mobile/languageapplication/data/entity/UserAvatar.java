/*
 * Holds a user's avatar state in three shapes. The outer class holds resolved
 * AvatarOfflineBundleBody objects for the avatar, mini avatar and room, three representation ids,
 * and lists of dressed and purchased AvatarOfflineBundleItem. Plain and Raw hold long ids in place
 * of those objects. Plain also carries the user id. Raw does not carry it, and of the two only Raw
 * implements DataEntity. No code in these classes turns ids into bodies or items.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.List;

public class UserAvatar implements DataEntity {

    /**
     * All outer fields are public and mutable, so callers can swap bodies or lists after
     * construction. The lists are stored as passed, not copied.
     */
    public AvatarOfflineBundleBody avatarBody;

    public AvatarOfflineBundleBody miniAvatarBody;

    public AvatarOfflineBundleBody roomBody;

    public long avatarRepresentation;

    public long miniAvatarRepresentation;

    public long roomRepresentation;

    /**
     * dressed and purchased are separate lists, and nothing here requires a dressed item to also
     * appear in purchased.
     */
    public List<AvatarOfflineBundleItem> dressed;

    public List<AvatarOfflineBundleItem> purchased;

    public UserAvatar(
            final AvatarOfflineBundleBody avatarBody,
            final AvatarOfflineBundleBody miniAvatarBody,
            final AvatarOfflineBundleBody roomBody,
            final long avatarRepresentation,
            final long miniAvatarRepresentation,
            final long roomRepresentation,
            List<AvatarOfflineBundleItem> dressed,
            List<AvatarOfflineBundleItem> purchased) {

        this.avatarBody = avatarBody;
        this.miniAvatarBody = miniAvatarBody;
        this.roomBody = roomBody;
        this.avatarRepresentation = avatarRepresentation;
        this.miniAvatarRepresentation = miniAvatarRepresentation;
        this.roomRepresentation = roomRepresentation;
        this.dressed = dressed;
        this.purchased = purchased;
    }

    /**
     * Id-only form tied to one user. Each body and item is referenced by its long id, so this form
     * can be built without loading any bundle objects.
     */
    public static class Plain {

        public final String userId;
        public final long avatarBody;
        public final long miniAvatarBody;
        public final long roomBody;
        public final long avatarRepresentation;
        public final long miniAvatarRepresentation;
        public final long roomRepresentation;
        /**
         * Lists of ids stored as passed, so a null list stays null.
         */
        public final List<Long> dressed;
        public final List<Long> purchased;

        public Plain(final String userId,
                     final long avatarBody,
                     final long miniAvatarBody,
                     final long roomBody,
                     final long avatarRepresentation,
                     final long miniAvatarRepresentation,
                     final long roomRepresentation,
                     final List<Long> dressed,
                     final List<Long> purchased) {

            this.userId = userId;
            this.avatarBody = avatarBody;
            this.miniAvatarBody = miniAvatarBody;
            this.roomBody = roomBody;
            this.avatarRepresentation = avatarRepresentation;
            this.miniAvatarRepresentation = miniAvatarRepresentation;
            this.roomRepresentation = roomRepresentation;
            this.dressed = dressed;
            this.purchased = purchased;
        }
    }

    /**
     * Carries the same ids as Plain without the user id. Unlike Plain, it implements DataEntity.
     */
    public static class Raw implements DataEntity {

        public final long avatarBody;
        public final long miniAvatarBody;
        public final long roomBody;
        public final long avatarRepresentation;
        public final long miniAvatarRepresentation;
        public final long roomRepresentation;
        /**
         * Stored as passed, not copied, so changes the caller makes to these lists show through
         * this instance.
         */
        public final List<Long> dressed;
        public final List<Long> purchased;

        public Raw(final long avatarBody,
                   final long miniAvatarBody,
                   final long roomBody,
                   final long avatarRepresentation,
                   final long miniAvatarRepresentation,
                   final long roomRepresentation,
                   final List<Long> dressed,
                   final List<Long> purchased) {

            this.avatarBody = avatarBody;
            this.miniAvatarBody = miniAvatarBody;
            this.roomBody = roomBody;
            this.avatarRepresentation = avatarRepresentation;
            this.miniAvatarRepresentation = miniAvatarRepresentation;
            this.roomRepresentation = roomRepresentation;
            this.dressed = dressed;
            this.purchased = purchased;
        }
    }
}
