package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.GamePack;

import java.util.List;

public interface GamePackDao {

    public List<GamePack> fetchAll();

    /**
     * Overloads pair up: fetchAll and deleteAll each have a form narrowed by language.
     */
    public List<GamePack> fetchAll(final String language);

    public void store(final GamePack gamePack);

    public void storeAll(final List<GamePack> gamePacks);

    public void update(final GamePack gamePack);

    public void delete(final GamePack gamePack);

    public void deleteAll();

    public void deleteAll(final String language);

}
