package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * The outcome of an avatar action (status names it, e.g. "purchase"): the avatar and the money
 * left afterwards.
 */
public class UserAvatarInteraction implements DataEntity {
    public final String status;
    public final boolean success;
    public final UserAvatar userAvatar;
    public final VirtualMoney virtualMoney;

    public UserAvatarInteraction(final String status, final boolean success, final UserAvatar userAvatar, final VirtualMoney virtualMoney) {
        this.status = status;
        this.success = success;
        this.userAvatar = userAvatar;
        this.virtualMoney = virtualMoney;
    }
}
