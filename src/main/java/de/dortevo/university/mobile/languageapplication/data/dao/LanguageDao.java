package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.Language;

import java.util.List;

/**
 * Languages are read by numeric id or all at once; storeAll writes a list in one call.
 */
public interface LanguageDao {

    public List<Language> fetchAll();

    public Language fetchById(final long id);

    public void store(final Language language);

    public void update(final Language language);

    public void delete(final Language language);

    public void deleteAll();

    public void storeAll(final List<Language> languages);

    public int fetchCount();

}
