/*
 * An unchecked exception with a fixed message, which Cache.loadFromFile emits on any read failure.
 */
package de.dortevo.university.mobile.languageapplication.exchange.log;

public class CacheFailedException extends IllegalStateException {
    public CacheFailedException() {
        super("Cache failed");
    }
}
