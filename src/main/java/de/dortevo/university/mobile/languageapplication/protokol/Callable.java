/*
 * Single no-argument callback; Connection hands its own stop() to the Reader through it.
 */
package de.dortevo.university.mobile.languageapplication.protokol;

public interface Callable {
    void execute();
}
