/*
 * Translates between three language-code schemes (course codes, dictionary codes and Android
 * resource qualifiers) and lists the content languages the app offers. Course codes are first
 * filtered against DORTEVO_CODES by normalizeDortevoLanguageCode, then looked up in whichever
 * predefined list getPredefinedContentLanguages picks through SpanishCourseManager. The three
 * map-based converters pass any unmapped code through unchanged. All tables are static and built
 * at class load, and every code-to-code converter returns null for null input. Two small lists,
 * one per scheme, drive the right-to-left checks.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.PredefinedContentLanguage;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.management.SpanishCourseManager;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class Languages {

    /**
     * Separates language and country in raw codes such as "pt-PT" for normalizeLanguageCode; an
     * underscore code like "pt_pt" is not split and yields language "pt" with no country.
     */
    private static final String DELIMITER = "-";

    // NOTE: Dortevo

    public static final String DORTEVO_CODE_GREEK = "el";
    public static final String DORTEVO_CODE_ITALIAN = "it";
    public static final String DORTEVO_CODE_RUSSIAN = "ru";
    public static final String DORTEVO_CODE_ENGLISH = "en";
    public static final String DORTEVO_CODE_FRENCH = "fr";
    /**
     * Course code "es" is the Mexican variant; Castilian Spanish has the region-tagged "es-ES"
     * instead.
     */
    public static final String DORTEVO_CODE_SPANISH_MEXICO = "es";
    /**
     * Course "pt" means Brazilian here, while the Android qualifier "pt" stands for Portuguese.
     */
    public static final String DORTEVO_CODE_BRAZILIAN = "pt";
    public static final String DORTEVO_CODE_GERMAN = "de";
    public static final String DORTEVO_CODE_PORTUGUESE = "pt_pt";
    public static final String DORTEVO_CODE_SWEDISH = "sv";
    public static final String DORTEVO_CODE_POLISH = "pl";
    public static final String DORTEVO_CODE_SPANISH_CASTILIAN = "es-ES";
    public static final String DORTEVO_CODE_ARABIC = "ar";

    /**
     * normalizeDortevoLanguageCode accepts only codes in this list, so a course code missing here
     * never matches a predefined language. Portuguese uses "pt_pt" with an underscore, unlike the
     * dictionary code "pt-PT".
     */
    public static final List<String> DORTEVO_CODES = Arrays.asList(
            DORTEVO_CODE_GREEK,
            DORTEVO_CODE_ITALIAN,
            DORTEVO_CODE_RUSSIAN,
            DORTEVO_CODE_ENGLISH,
            DORTEVO_CODE_FRENCH,
            DORTEVO_CODE_SPANISH_MEXICO,
            DORTEVO_CODE_BRAZILIAN,
            DORTEVO_CODE_PORTUGUESE,
            DORTEVO_CODE_GERMAN,
            DORTEVO_CODE_SWEDISH,
            DORTEVO_CODE_POLISH,
            DORTEVO_CODE_ARABIC,
            DORTEVO_CODE_SPANISH_CASTILIAN
    );

    // NOTE: Dictionary

    public static final String DICTIONARY_CODE_GREEK = "el";
    public static final String DICTIONARY_CODE_ITALIAN = "it";
    public static final String DICTIONARY_CODE_RUSSIAN = "ru";
    public static final String DICTIONARY_CODE_ENGLISH = "en";
    public static final String DICTIONARY_CODE_FRENCH = "fr";
    public static final String DICTIONARY_CODE_SPANISH = "es";
    public static final String DICTIONARY_CODE_BRAZILIAN = "pt";
    /**
     * Only Portuguese carries a region tag in the dictionary scheme; plain "pt" is Brazilian.
     */
    public static final String DICTIONARY_CODE_PORTUGUESE = "pt-PT";
    public static final String DICTIONARY_CODE_GERMAN = "de";
    public static final String DICTIONARY_CODE_SWEDISH = "sv";
    public static final String DICTIONARY_CODE_POLISH = "pl";
    /**
     * Ukrainian is "uk" in the dictionary scheme but "ua" as Android qualifier, see
     * DICTIONARY_CODE_TO_ANDROID_CODE.
     */
    public static final String DICTIONARY_CODE_UKRAINE = "uk";
    public static final String DICTIONARY_CODE_ARABIC = "ar";
    /**
     * In this class Persian appears only in the right-to-left UI list and has no predefined
     * content language.
     */
    public static final String DICTIONARY_CODE_PERSIAN = "fa";

    /**
     * Lists only the codes whose Android qualifier differs, e.g. "pt" becomes "pt-rBR" and "pt-PT"
     * becomes "pt"; "fr" has no entry and is passed through. The Android constants are
     * compile-time constants, so their later declaration does not matter.
     */
    public static final Map<String, String> DICTIONARY_CODE_TO_ANDROID_CODE = new HashMap<String, String>() {{
        put(DICTIONARY_CODE_BRAZILIAN, ANDROID_CODE_BRAZILIAN);
        put(DICTIONARY_CODE_PORTUGUESE, ANDROID_CODE_PORTUGUESE);
        put(DICTIONARY_CODE_UKRAINE, ANDROID_CODE_UKRAINE);
    }};

    /**
     * Settles the ambiguous cases when going from dictionary to course codes: "es" resolves to
     * Castilian "es-ES", never Mexican "es", and "pt-PT" to "pt_pt".
     */
    public static final Map<String, String> DICTIONARY_CODE_TO_COURSE_CODE = new HashMap<String, String>() {{
        put(DICTIONARY_CODE_BRAZILIAN, DORTEVO_CODE_BRAZILIAN);
        put(DICTIONARY_CODE_PORTUGUESE, DORTEVO_CODE_PORTUGUESE);
        put(DICTIONARY_CODE_SPANISH, DORTEVO_CODE_SPANISH_CASTILIAN);
    }};

    // NOTE: Android

    public static final String ANDROID_CODE_BRAZILIAN = "pt-rBR";
    public static final String ANDROID_CODE_PORTUGUESE = "pt";
    public static final String ANDROID_CODE_SPANISH = "es";
    public static final String ANDROID_CODE_UKRAINE = "ua";

    /**
     * Both Spanish course variants share the Android qualifier "es"; course "pt" becomes "pt-rBR"
     * and "pt_pt" becomes plain "pt".
     */
    public static final Map<String, String> COURSE_CODE_TO_ANDROID_CODE = new HashMap<String, String>() {{
        put(DORTEVO_CODE_BRAZILIAN, ANDROID_CODE_BRAZILIAN);
        put(DORTEVO_CODE_PORTUGUESE, ANDROID_CODE_PORTUGUESE);
        put(DORTEVO_CODE_SPANISH_CASTILIAN, ANDROID_CODE_SPANISH);
        put(DORTEVO_CODE_SPANISH_MEXICO, ANDROID_CODE_SPANISH);
    }};

    /**
     * Active while the Mexican course is shown: it has thirteen entries, one for every code in
     * DORTEVO_CODES, and both Spanish variants map to dictionary "es" with separate labels.
     */
    public static final List<PredefinedContentLanguage> predefinedContentLanguagesLatin = new ArrayList<PredefinedContentLanguage>() {{
        add(new PredefinedContentLanguage(DORTEVO_CODE_ENGLISH, DICTIONARY_CODE_ENGLISH, new ParameterizedMessage(R.string.language_english)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_FRENCH, DICTIONARY_CODE_FRENCH, new ParameterizedMessage(R.string.language_french)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_GERMAN, DICTIONARY_CODE_GERMAN, new ParameterizedMessage(R.string.language_german)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_GREEK, DICTIONARY_CODE_GREEK, new ParameterizedMessage(R.string.language_greek)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_ITALIAN, DICTIONARY_CODE_ITALIAN, new ParameterizedMessage(R.string.language_italian)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_PORTUGUESE, DICTIONARY_CODE_PORTUGUESE, new ParameterizedMessage(R.string.language_portuguese)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_BRAZILIAN, DICTIONARY_CODE_BRAZILIAN, new ParameterizedMessage(R.string.language_brazilian)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_RUSSIAN, DICTIONARY_CODE_RUSSIAN, new ParameterizedMessage(R.string.language_russian)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_SPANISH_MEXICO, DICTIONARY_CODE_SPANISH, new ParameterizedMessage(R.string.language_spanish_mexico)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_SPANISH_CASTILIAN, DICTIONARY_CODE_SPANISH, new ParameterizedMessage(R.string.language_spanish_spain)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_SWEDISH, DICTIONARY_CODE_SWEDISH, new ParameterizedMessage(R.string.language_swedish)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_POLISH, DICTIONARY_CODE_POLISH, new ParameterizedMessage(R.string.language_polish)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_ARABIC, DICTIONARY_CODE_ARABIC, new ParameterizedMessage(R.string.language_arabic)));
    }};

    /**
     * Twelve entries: the list above without the Mexican entry, with Castilian labelled simply as
     * Spanish. While this list is active, course code "es" finds no predefined language.
     */
    public static final List<PredefinedContentLanguage> predefinedContentLanguagesNotLatin = new ArrayList<PredefinedContentLanguage>() {{
        add(new PredefinedContentLanguage(DORTEVO_CODE_ENGLISH, DICTIONARY_CODE_ENGLISH, new ParameterizedMessage(R.string.language_english)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_FRENCH, DICTIONARY_CODE_FRENCH, new ParameterizedMessage(R.string.language_french)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_GERMAN, DICTIONARY_CODE_GERMAN, new ParameterizedMessage(R.string.language_german)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_GREEK, DICTIONARY_CODE_GREEK, new ParameterizedMessage(R.string.language_greek)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_ITALIAN, DICTIONARY_CODE_ITALIAN, new ParameterizedMessage(R.string.language_italian)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_PORTUGUESE, DICTIONARY_CODE_PORTUGUESE, new ParameterizedMessage(R.string.language_portuguese)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_BRAZILIAN, DICTIONARY_CODE_BRAZILIAN, new ParameterizedMessage(R.string.language_brazilian)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_RUSSIAN, DICTIONARY_CODE_RUSSIAN, new ParameterizedMessage(R.string.language_russian)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_SPANISH_CASTILIAN, DICTIONARY_CODE_SPANISH, new ParameterizedMessage(R.string.language_spanish)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_SWEDISH, DICTIONARY_CODE_SWEDISH, new ParameterizedMessage(R.string.language_swedish)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_POLISH, DICTIONARY_CODE_POLISH, new ParameterizedMessage(R.string.language_polish)));
        add(new PredefinedContentLanguage(DORTEVO_CODE_ARABIC, DICTIONARY_CODE_ARABIC, new ParameterizedMessage(R.string.language_arabic)));
    }};

    /**
     * Holds dictionary-scheme codes, while rtlCourseLanguage holds course codes; Arabic is "ar" in
     * both schemes.
     */
    public static final List<String> rtlUILanguage = new ArrayList<String>() {{
        add(DICTIONARY_CODE_ARABIC);
        add(DICTIONARY_CODE_PERSIAN);
    }};

    public static final List<String> rtlCourseLanguage = new ArrayList<String>() {{
        add(DORTEVO_CODE_ARABIC);
    }};

    private Languages() {
    }

    /**
     * Matches only the Mexican course code "es", not "es-ES"; a null subject gives false.
     */
    public static boolean isSubjectSpanishMexico(final Subject subject) {
        return subject != null && DORTEVO_CODE_SPANISH_MEXICO.equals(subject.language);
    }

    /**
     * Exact, case-sensitive match, so a region-tagged code such as "ar-EG" is not recognised; null
     * gives false.
     */
    public static boolean isRTLUILanguage(final String language) {
        return rtlUILanguage.contains(language);
    }

    public static boolean isRTLCourseLanguage(final String language) {
        return rtlCourseLanguage.contains(language);
    }

    /**
     * Decided on every call from the SpanishCourseManager that Fi.get returns, so the answer
     * follows showSpanishMexico at call time. The shared static list itself is returned, and a
     * caller's changes to it affect all later lookups.
     */
    public static List<PredefinedContentLanguage> getPredefinedContentLanguages() {
        if (Fi.get(SpanishCourseManager.class).showSpanishMexico()) {
            return predefinedContentLanguagesLatin;
        } else {
            return predefinedContentLanguagesNotLatin;
        }
    }

    /**
     * Returns null for null input, for codes outside DORTEVO_CODES, and for codes missing from the
     * currently active list, such as "es" while the Mexican variant is hidden.
     */
    public static PredefinedContentLanguage getPredefinedContentLanguage(final String dortevoLanguageCode) {
        if (dortevoLanguageCode == null) {
            return null;
        }

        // Codes outside DORTEVO_CODES become null here, and equals against null never matches, so
        // the loop then finds nothing.
        final String normalizedDortevoLanguageCode = normalizeDortevoLanguageCode(dortevoLanguageCode);

        for (PredefinedContentLanguage predefinedContentLanguage : getPredefinedContentLanguages()) {
            if (predefinedContentLanguage.dortevoLanguageCode.equals(normalizedDortevoLanguageCode)) {
                return predefinedContentLanguage;
            }
        }

        return null;
    }

    /**
     * Resolves through the active predefined list, e.g. "pt_pt" gives "pt-PT" and "es-ES" gives
     * "es". When nothing matches, the first two characters of the input are returned, so "es" with
     * the Mexican variant hidden still yields "es".
     */
    public static String dortevoLanguageCodeToDictionaryLanguageCode(final String dortevoLanguageCode) {
        if (dortevoLanguageCode == null) {
            return null;
        }

        final String normalizedDortevoLanguageCode = normalizeDortevoLanguageCode(dortevoLanguageCode);

        for (PredefinedContentLanguage predefinedContentLanguage : getPredefinedContentLanguages()) {
            if (predefinedContentLanguage.dortevoLanguageCode.equals(normalizedDortevoLanguageCode)) {
                return predefinedContentLanguage.dictionaryLanguageCode;
            }
        }

        // The fallback keeps only the language part, e.g. "zh-TW" becomes "zh"; codes of at most
        // two characters are returned as given.
        return dortevoLanguageCode.length() > 2 ? dortevoLanguageCode.substring(0, 2) : dortevoLanguageCode;
    }

    public static String dictionaryLanguageCodeToAndroidLanguageCode(final String dictionaryLanguageCode) {
        if (dictionaryLanguageCode == null) {
            return null;
        }

        if (DICTIONARY_CODE_TO_ANDROID_CODE.containsKey(dictionaryLanguageCode)) {
            return DICTIONARY_CODE_TO_ANDROID_CODE.get(dictionaryLanguageCode);
        } else {
            return dictionaryLanguageCode;
        }
    }

    /**
     * This is not the inverse of dortevoLanguageCodeToDictionaryLanguageCode for Spanish: Mexican
     * "es" goes to dictionary "es", which comes back as Castilian "es-ES".
     */
    public static String dictionaryLanguageCodeToCourseLanguageCode(final String dictionaryLanguageCode) {
        if (dictionaryLanguageCode == null) {
            return null;
        }

        if (DICTIONARY_CODE_TO_COURSE_CODE.containsKey(dictionaryLanguageCode)) {
            return DICTIONARY_CODE_TO_COURSE_CODE.get(dictionaryLanguageCode);
        } else {
            return dictionaryLanguageCode;
        }
    }

    /**
     * Expects course codes, e.g. "es-ES" gives "es", "pt" gives "pt-rBR", and "de" passes through
     * as "de".
     */
    public static String courseLanguageCodeToAndroidCode(final String courseLanguageCode) {
        if (courseLanguageCode == null) {
            return null;
        }

        if (COURSE_CODE_TO_ANDROID_CODE.containsKey(courseLanguageCode)) {
            return COURSE_CODE_TO_ANDROID_CODE.get(courseLanguageCode);
        } else {
            return courseLanguageCode;
        }
    }

    /**
     * Works as a membership filter rather than a rewrite: listed codes come back unchanged, and
     * anything else, including case variants such as "ES-es", becomes null.
     */
    public static String normalizeDortevoLanguageCode(final String dortevoLanguageCode) {
        if (dortevoLanguageCode == null) {
            return null;
        }

        if (DORTEVO_CODES.contains(dortevoLanguageCode)) {
            return dortevoLanguageCode;
        } else {
            return null;
        }
    }

    /**
     * Splits a raw code into {language, country}; the array always has two elements, and both are
     * null for null or empty input.
     */
    public static String[] normalizeLanguageCode(final String rawLanguageCode) {
        String languageCode = null;
        String countryCode = null;

        if (rawLanguageCode != null && !rawLanguageCode.isEmpty()) {
            final String[] parts = rawLanguageCode.split(DELIMITER);
            // The part before the first '-' is cut to two characters, e.g. "pt-PT" gives {"pt",
            // "PT"}. That part must have at least two characters, or substring throws
            // StringIndexOutOfBoundsException, as for "-PT".
            languageCode = parts[0].substring(0, 2);
            // Only the second part is kept as country, so "zh-Hant-TW" yields country "Hant" and
            // "TW" is dropped.
            countryCode = parts.length >= 2 ? parts[1] : null;
        }

        return new String[] {languageCode, countryCode};
    }

}
