package de.dortevo.university.mobile.languageapplication.data.dao;

import de.dortevo.university.mobile.languageapplication.data.entity.Method;

import java.util.List;

/**
 * Methods are found by numeric id or by name; storeAll writes a list in one call.
 */
public interface MethodDao {

    public List<Method> fetchAll();

    public Method fetchById(final long id);

    public Method fetchByName(final String name);

    public void store(final Method method);

    public void storeAll(final List<Method> methods);

    public void update(final Method method);

    public void delete(final Method method);

    public int fetchCount();

    public void resetUpdatedAt();

}
