/*
 * Pairs an optional subject with its language, so a download list can hold either a whole language
 * or one subject within it. A subject is matched to its language by code, and toString turns
 * either form into a display label.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloads;

import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;

import java.util.Date;
import java.util.List;

public final class DownloadGroup
{
    /**
     * Null for groups made by fromLanguage; toString checks this to choose its format.
     */
    public final Subject subject;
    public final Language language;

    /**
     * Returns the first language whose code equals the subject's language code; an empty list or
     * no match falls through to a placeholder.
     */
    public static DownloadGroup fromSubject(Subject subject, List<Language> languages)
    {
        for (Language language : languages)
        {
            if (language.code.equals(subject.language))
            {
                return new DownloadGroup(subject, language);
            }
        }

        // Placeholder with id 0 and the subject's language code in every text field, so the label
        // shows the raw code, e.g. "de Basics - index=3".
        return new DownloadGroup(
                subject,
                new Language(
                    0L,
                    subject.language,
                    subject.language,
                    subject.language,
                    subject.language,
                    new Date()
                )
        );
    }

    public static DownloadGroup fromLanguage(Language language)
    {
        return new DownloadGroup(null, language);
    }

    public DownloadGroup(Subject subject, Language language)
    {
        this.subject = subject;
        this.language = language;
    }

    public String toString()
    {
        if (subject != null)
        {
            return language.name + " " + subject.title + " - index=" + subject.index;
        }
        else
        {
            return language.name;
        }
    }
}
