package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;

import java.util.List;

public interface KeyboardsDao {

    public List<Keyboard> fetchAll();

    /**
     * Returns one keyboard per language, while fetchAll returns a list.
     */
    public Keyboard fetchByLanguage(final String language);

    public void deleteAll();

    public void store(final Keyboard keyboard);

    public void resetUpdatedAt();

    public void storeAll(final List<Keyboard> keyboards);

    public void deleteByLanguage(final String language);

}
