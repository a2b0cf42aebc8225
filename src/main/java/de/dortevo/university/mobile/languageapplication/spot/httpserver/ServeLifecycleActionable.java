/*
 * Start and stop hooks that ServeFactory calls on registered handler classes.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver;

public interface ServeLifecycleActionable {
    void initialize();
    void complete();
}
