/*
 * Immutable options read from a local host's verify reply.
 */
package de.dortevo.university.mobile.languageapplication.api.cdn.local;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

public class LocalCdnOptions implements DataEntity
{
    public final String language;
    /**
     * Null when the reply had no subject.
     */
    public final Long subject;
    public final String download;

    public LocalCdnOptions(final String language, final Long subject, final String download)
    {
        this.language = language;
        this.subject = subject;
        this.download = download;
    }
}
