/*
 * Immutable request body carrying the current password and the new password for a password change.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

@SuppressWarnings("unused")
public class UpdatePassword implements DataEntity {

    public final String currentPassword;

    public final String newPassword;

    public UpdatePassword(
            final String currentPassword,
            final String newPassword) {

        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
