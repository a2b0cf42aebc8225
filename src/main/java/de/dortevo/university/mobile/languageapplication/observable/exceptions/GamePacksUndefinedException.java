/*
 * Unchecked IllegalStateException with a fixed message saying game packs are undefined.
 */
package de.dortevo.university.mobile.languageapplication.observable.exceptions;

public class GamePacksUndefinedException extends IllegalStateException {

    public GamePacksUndefinedException() {
        super("Game packs are undefined");
    }

}
