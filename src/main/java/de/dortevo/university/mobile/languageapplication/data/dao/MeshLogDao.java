package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshLog;

import java.util.List;

/**
 * Logs can only be added and read here; there is no update or delete.
 */
public interface MeshLogDao {

    public void storeAll(final List<MeshLog> meshLogs);

    public void store(final MeshLog meshLog);

    public List<MeshLog> fetchAll();

}
