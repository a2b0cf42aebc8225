/*
 * Turns a value of type T into its DownloadKeeper key string.
 */
package de.dortevo.university.mobile.languageapplication.download;

public interface DownloadKeeperKeyGeneratable<T> {


    public String generateKey(final T t);


}
