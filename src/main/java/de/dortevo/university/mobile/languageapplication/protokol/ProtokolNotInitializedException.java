/*
 * Thrown by Constants when a path is asked for before initialization.
 */
package de.dortevo.university.mobile.languageapplication.protokol;

public class ProtokolNotInitializedException extends IllegalStateException {
    public ProtokolNotInitializedException() {
        super("Protokol is not initialized. Please call Constants::initialize(...) first");
    }
}
