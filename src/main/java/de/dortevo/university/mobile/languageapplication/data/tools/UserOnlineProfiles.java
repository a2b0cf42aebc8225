/*
 * Holds consent constants: two string values and the integer states off 0, on 1 and unset -1.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

/** @noinspection unused */
public final class UserOnlineProfiles {
    public static final String CONSENT_CRASHLYTICS = "GDPR_FOR_CRASHLYTICS";
    public static final String CONSENT_VOID = "VOID";
    public static final int CONSENT_OFF = 0;
    public static final int CONSENT_ON = 1;
    public static final int CONSENT_UNSET = -1;

    private UserOnlineProfiles() {
    }
}
