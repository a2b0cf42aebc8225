package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;

import java.util.List;

public interface DownloadableDao {

    public List<Downloadable> fetchAll();

    /**
     * Same entities as fetchAll, narrowed to one language string.
     */
    public List<Downloadable> fetchAllByLanguage(final String language);

    public void store(final Downloadable downloadable);

    public void storeAll(final List<Downloadable> downloadables);

    public void update(final Downloadable downloadable);

    public void delete(final Downloadable downloadable);

    /**
     * This overload deletes by language string rather than by entity.
     */
    public void delete(final String language);

    public int fetchCount();

    public void resetUpdatedAt();

}
