package de.dortevo.university.mobile.languageapplication.data.entity;

import de.dortevo.university.mobile.languageapplication.data.tools.UserOnlineProfiles;

import java.util.Date;
import java.util.Map;

/**
 * The user's profile on the server: language, visited subjects (id to visit time) and consents
 * (see UserOnlineProfiles for the values). Only the placeholder from empty() reports isEmpty().
 */
public class UserOnlineProfile implements DataEntity {
    public final long id;
    public String language;
    public final Map<Long, Date> subjects;
    public int consentCrashlytics;
    public int consentVoid;

    private final boolean empty;

    public static UserOnlineProfile empty() {
        return new UserOnlineProfile();
    }

    private UserOnlineProfile() {
        this.id = 0L;
        this.language = null;
        this.subjects = null;
        this.consentCrashlytics = UserOnlineProfiles.CONSENT_UNSET;
        this.consentVoid = UserOnlineProfiles.CONSENT_UNSET;
        this.empty = true;
    }

    public UserOnlineProfile(final long id, final String language, final Map<Long, Date> subjects, final int consentCrashlytics, final int consentVoid) {
        this.id = id;
        this.language = language;
        this.subjects = subjects;
        this.consentCrashlytics = consentCrashlytics;
        this.consentVoid = consentVoid;
        this.empty = false;
    }

    public boolean isEmpty() {
        return empty;
    }
}
