/*
 * Lazily creates one shared instance under the class lock; the separate useExternalStorage flag is
 * static and defaults to false.
 */
package de.dortevo.university.mobile.languageapplication.management;

public class StorageTypeManager
{
    private static StorageTypeManager instance;

    public static boolean useExternalStorage;

    private StorageTypeManager()
    {
    }

    public static synchronized StorageTypeManager getInstance()
    {
        if (instance == null)
        {
            instance = new StorageTypeManager();
        }
        return instance;
    }
}
