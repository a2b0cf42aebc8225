package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;

import java.util.List;

/**
 * Entries are read all at once, and delete takes the entity itself.
 */
public interface MeshWhitelistDao {

    public List<MeshWhitelist> fetchAll();

    public void store(final MeshWhitelist meshWhitelist);

    public void delete(final MeshWhitelist meshWhitelist);

}
