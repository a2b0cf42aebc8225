package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.DownloadableType;

import java.util.List;

/**
 * Types are looked up by numeric id or by name; store and storeAll write one or many.
 */
public interface DownloadableTypeDao {

    public List<DownloadableType> fetchAll();

    public DownloadableType fetchById(final long id);

    public DownloadableType fetchByName(final String name);

    public void store(final DownloadableType downloadableType);

    public void storeAll(final List<DownloadableType> downloadableTypes);

    public void update(final DownloadableType downloadableType);

    public void delete(final DownloadableType downloadableType);

    public int fetchCount();

    public void resetUpdatedAt();

}
