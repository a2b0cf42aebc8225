/*
 * Stores privacy choices as integer flags in a preferences DataStore file named privacy_data, with
 * 1 meaning set or on and -1 meaning unset or off. Each getter takes one snapshot of the store on
 * the IO scheduler, maps a missing key to the off value, and emits whether the stored flag equals
 * the on value. Each setter writes its flag through updateDataAsync and then calls the matching
 * getter, so the emitted Boolean is the value read back, not the argument. The fallback chosen
 * with onErrorReturnItem differs from method to method. close disposes the shared store and waits
 * for shutdown.
 */
package de.dortevo.university.mobile.languageapplication.management.localpreference;

import android.content.Context;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.preferences.rxjava3.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava3.RxDataStore;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;

import org.jalvavo.instancefactory.Fi;

public class PrivacyPreferenceManager {
    private static final String DATA_NAME = "privacy_data";

    /**
     * isConsentSet, setConsent and removeConsent read and write only under this exact name, so
     * renaming it makes every stored consent read as unset.
     */
    private static final String CONSENT_KEY = "privacy_consent_v2";
    private static final String TEACHER_PRIVACY_KEY = "teacher_privacy";
    private static final String CRASHLYTICS_KEY = "crashlytics";
    private static final String ANALYTICS_KEY = "analytics";
    private static final String FACEBOOK_KEY = "facebook";

    /**
     * Every flag pair uses 1 for on and -1 for off. No method here writes any other value, and
     * anything other than 1 reads as false.
     */
    private static final int CONSENT_SET = 1;
    private static final int CONSENT_UNSET = -1;

    private static final int TEACHER_PRIVACY_SET = 1;
    private static final int TEACHER_PRIVACY_UNSET = -1;

    private static final int CRASHLYTICS_ON = 1;
    private static final int CRASHLYTICS_OFF = -1;

    private static final int ANALYTICS_ON = 1;
    private static final int ANALYTICS_OFF = -1;

    private static final int FACEBOOK_ON = 1;
    private static final int FACEBOOK_OFF = -1;

    private final WeakReference<Context> context;
    private final RxDataStore<Preferences> dataStore;

    public PrivacyPreferenceManager(final Context context) {
        super();

        this.context = new WeakReference<>(context);
        // Each manager builds its own store over its own file name, so these flags live apart from
        // the other preference files.
        this.dataStore = new RxPreferenceDataStoreBuilder(context, DATA_NAME).build();
    }

    public PrivacyPreferenceManager() {
        this(Fi.get(ApplicationContext.class));
    }

    public void close() {
        dataStore.dispose();
        // blockingAwait holds the calling thread until the store has fully shut down.
        dataStore.shutdownComplete().blockingAwait();
    }

    /**
     * Emits true only when the stored value equals CONSENT_SET, and a missing key gives false. A
     * read error also emits false, so consent is never assumed when it cannot be read.
     */
    public Maybe<Boolean> isConsentSet() {
        return dataStore.data()
                .map(preferences -> {
                    // The comparison below is against an int constant, so the Integer is unboxed
                    // and compared by value: 1 gives true, while -1 or 0 give false.
                    final Integer consentOn = preferences.get(PreferencesKeys.intKey(CONSENT_KEY));
                    return consentOn == null
                            ? CONSENT_UNSET
                            : consentOn;
                })
                .firstElement()
                .map(value -> value == CONSENT_SET)
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Reads the flag back after the write, so the result reflects what was stored. A failed write
     * emits true and a failed re-read emits false.
     */
    public Maybe<Boolean> setConsent() {
        // The transform gets the current snapshot and returns a mutable copy. toMutablePreferences
        // keeps the other keys in the file, so only the consent flag changes. toMaybe then feeds
        // the written preferences into flatMap, which ignores them and reads the flag again.
        return dataStore.updateDataAsync(preferences -> {
            final MutablePreferences mutablePreferences = preferences.toMutablePreferences();
            mutablePreferences.set(PreferencesKeys.intKey(CONSENT_KEY), CONSENT_SET);

            return Single.just(mutablePreferences);
        })
                .toMaybe()
                .flatMap(preferences -> this.isConsentSet())
                .onErrorReturnItem(true)
                .subscribeOn(Schedulers.io());
    }

    /**
     * A missing key gives false and a read error gives true.
     */
    public Maybe<Boolean> isTeacherPrivacySet() {
        // With a true fallback, a failed read is reported as if teacher privacy were already set.
        return dataStore.data()
                .map(preferences -> {
                    final Integer consentOn = preferences.get(PreferencesKeys.intKey(TEACHER_PRIVACY_KEY));
                    return consentOn == null
                            ? TEACHER_PRIVACY_UNSET
                            : consentOn;
                })
                .firstElement()
                .map(value -> value == TEACHER_PRIVACY_SET)
                .onErrorReturnItem(true)
                .subscribeOn(Schedulers.io());
    }

    /**
     * This is the only method that writes TEACHER_PRIVACY_KEY, and it writes only
     * TEACHER_PRIVACY_SET. Once stored, the flag reads true from then on. A failed write and a
     * failed re-read both emit true.
     */
    public Maybe<Boolean> setTeacherPrivacy() {
        return dataStore.updateDataAsync(preferences -> {
            final MutablePreferences mutablePreferences = preferences.toMutablePreferences();
            mutablePreferences.set(PreferencesKeys.intKey(TEACHER_PRIVACY_KEY), TEACHER_PRIVACY_SET);

            return Single.just(mutablePreferences);
        })
                .toMaybe()
                .flatMap(preferences -> this.isTeacherPrivacySet())
                .onErrorReturnItem(true)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Stores CONSENT_UNSET instead of deleting the key, which reads the same as a missing key. A
     * successful call therefore emits false, while a failed write still emits true.
     */
    public Maybe<Boolean> removeConsent() {
        // The re-read goes through isConsentSet, so a failure at that step emits false, while a
        // failure of the write itself emits true.
        return dataStore.updateDataAsync(preferences -> {
            final MutablePreferences mutablePreferences = preferences.toMutablePreferences();
            mutablePreferences.set(PreferencesKeys.intKey(CONSENT_KEY), CONSENT_UNSET);

            return Single.just(mutablePreferences);
        })
                .toMaybe()
                .flatMap(preferences -> this.isConsentSet())
                .onErrorReturnItem(true)
                .subscribeOn(Schedulers.io());
    }

    /**
     * The Crashlytics, analytics and Facebook flags read as off when never stored. Any read error
     * also emits false.
     */
    public Maybe<Boolean> isCrashlyticsAllowed() {
        return dataStore.data()
                .map(preferences -> {
                    // After setCrashlyticsState(true) the key holds 1 and this emits true. After
                    // setCrashlyticsState(false) it holds -1 and this emits false.
                    final Integer consentOn = preferences.get(PreferencesKeys.intKey(CRASHLYTICS_KEY));
                    return consentOn == null
                            ? CRASHLYTICS_OFF
                            : consentOn;
                })
                .firstElement()
                .map(value -> value == CRASHLYTICS_ON)
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.io());
    }

    /**
     * The argument selects 1 or -1, and the emitted value is the flag read back afterwards. A
     * failed write and a failed re-read both emit false, so callers see the feature as disabled on
     * any error.
     */
    public Maybe<Boolean> setCrashlyticsState(final boolean isCrashlyticsAllowed) {
        return dataStore.updateDataAsync(preferences -> {
            final MutablePreferences mutablePreferences = preferences.toMutablePreferences();
            mutablePreferences.set(PreferencesKeys.intKey(CRASHLYTICS_KEY), isCrashlyticsAllowed ? CRASHLYTICS_ON : CRASHLYTICS_OFF);

            return Single.just(mutablePreferences);
        })
                .toMaybe()
                .flatMap(preferences -> this.isCrashlyticsAllowed())
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same mapping as isCrashlyticsAllowed, applied to ANALYTICS_KEY: a missing key or a read
     * error emits false.
     */
    public Maybe<Boolean> isAnalyticsAllowed() {
        return dataStore.data()
                .map(preferences -> {
                    final Integer consentOn = preferences.get(PreferencesKeys.intKey(ANALYTICS_KEY));
                    return consentOn == null
                            ? ANALYTICS_OFF
                            : consentOn;
                })
                .firstElement()
                .map(value -> value == ANALYTICS_ON)
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same write-then-reread pattern as setCrashlyticsState. An error anywhere emits false,
     * whatever argument was passed.
     */
    public Maybe<Boolean> setAnalyticsState(final boolean isAnalyticsAllowed) {
        return dataStore.updateDataAsync(preferences -> {
            final MutablePreferences mutablePreferences = preferences.toMutablePreferences();
            // Only this key is replaced. The crashlytics and facebook flags in the same file are
            // carried over by the mutable copy.
            mutablePreferences.set(PreferencesKeys.intKey(ANALYTICS_KEY), isAnalyticsAllowed ? ANALYTICS_ON : ANALYTICS_OFF);

            return Single.just(mutablePreferences);
        })
                .toMaybe()
                .flatMap(preferences -> this.isAnalyticsAllowed())
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same mapping as isCrashlyticsAllowed, applied to FACEBOOK_KEY: only a stored 1 emits true.
     */
    public Maybe<Boolean> isFacebookAllowed() {
        return dataStore.data()
                .map(preferences -> {
                    final Integer consentOn = preferences.get(PreferencesKeys.intKey(FACEBOOK_KEY));
                    return consentOn == null
                            ? FACEBOOK_OFF
                            : consentOn;
                })
                .firstElement()
                .map(value -> value == FACEBOOK_ON)
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same write-then-reread pattern as setCrashlyticsState. An error anywhere emits false,
     * whatever argument was passed.
     */
    public Maybe<Boolean> setFacebookState(final boolean isFacebookAllowed) {
        return dataStore.updateDataAsync(preferences -> {
            final MutablePreferences mutablePreferences = preferences.toMutablePreferences();
            // The argument becomes 1 or -1. The next step re-reads through isFacebookAllowed, so a
            // stored -1 emits false even though the write succeeded.
            mutablePreferences.set(PreferencesKeys.intKey(FACEBOOK_KEY), isFacebookAllowed ? FACEBOOK_ON : FACEBOOK_OFF);

            return Single.just(mutablePreferences);
        })
                .toMaybe()
                .flatMap(preferences -> this.isFacebookAllowed())
                .onErrorReturnItem(false)
                .subscribeOn(Schedulers.io());
    }
}
