package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.ReleaseNote;

import java.util.Date;
import java.util.List;

public interface ReleaseNotesDao {

    public void store(final ReleaseNote releaseNote);

    /**
     * A note is identified by version plus page number.
     */
    public ReleaseNote fetchByVersionAndPage(final String version, final int page);

    public List<ReleaseNote> fetchAll(final Date lastUpdatedAt);

    public List<ReleaseNote> fetchAllUnread(final Date lastUpdatedAt);

    /**
     * markRead takes only the version, with no page argument.
     */
    public void markRead(final String version);

}
