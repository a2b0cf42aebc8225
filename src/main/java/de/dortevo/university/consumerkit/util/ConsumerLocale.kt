/*
 * Maps the lowercase language names used by the kit to Java Locale objects and back. Every lookup
 * scans the pair list in order and takes the first match. Unmatched names fall back to the device
 * default locale, and unmatched codes fall back to null.
 */
package de.dortevo.university.consumerkit.util

import de.dortevo.university.consumerkit.consumer.Language
import java.util.Locale

object ConsumerLocale {
    const val ENGLISH = "english"
    const val FRENCH = "french"
    const val GERMAN = "german"
    const val GREEK = "greek"
    const val SPANISH = "spanish"
    const val RUSSIAN = "russian"
    const val ITALIAN = "italian"
    const val PORTUGUESE = "portuguese"
    const val BRAZILIAN = "brazilian portuguese"
    const val SWEDISH = "swedish"
    const val POLISH = "polish"

    private val languageLocalePair = listOf(
        ENGLISH to Locale.ENGLISH,
        FRENCH to Locale.FRENCH,
        GERMAN to Locale.GERMAN,
        GREEK to Locale("el"),
        SPANISH to Locale("es"),
        RUSSIAN to Locale("ru"),
        ITALIAN to Locale.ITALIAN,
        PORTUGUESE to Locale("pt_PT"),
        BRAZILIAN to Locale("pt"),
        SWEDISH to Locale("sv"),
        POLISH to Locale("pl"),
    )

    fun getLanguageLocalePair(): List<Pair<String, Locale>> {
        return languageLocalePair
    }

    fun getLocaleForLanguage(language: Language): Locale {
        // Compares the Language's name exactly against the keys, so case and spelling must agree,
        // as in "brazilian portuguese". With no match it returns Locale.getDefault().
        return languageLocalePair.find { it.first == language.name }?.second ?: Locale.getDefault()
    }

    fun getLocaleCodeForLanguage(language: Language): String {
        return getLocaleForLanguage(language).language
    }

    fun getLanguageForLocaleCode(locale: String?): String? {
        if (locale == null) {
            return null
        }
        // Compares only the language part of a Locale built from the code. For example, "sv"
        // returns SWEDISH and an unknown code returns null.
        return languageLocalePair.find { it.second.language == Locale(locale).language }?.first
    }
}
