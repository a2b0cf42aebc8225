package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.Asset;

import java.util.List;

/**
 * Assets are fetched by numeric id or by type string; update and delete take the whole entity.
 */
public interface AssetsDao {

    public Asset fetchById(final long id);

    public List<Asset> fetchByType(final String type);

    public void store(final Asset asset);

    public void update(final Asset asset);

    public void delete(final Asset asset);

    public void resetUpdatedAt();

}
