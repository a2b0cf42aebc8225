package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.Nickname;

public interface NicknameDao {

    public void store(final Nickname nickname);

    /**
     * Looked up by an operation string, returning one nickname.
     */
    public Nickname fetch(final String operation);

    public void delete(final Nickname nickname);

}
