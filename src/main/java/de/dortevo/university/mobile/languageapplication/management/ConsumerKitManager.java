/*
 * Holds a single public mutable flag, forceLocalPersistence, which defaults to false.
 */
package de.dortevo.university.mobile.languageapplication.management;

public class ConsumerKitManager {
    public boolean forceLocalPersistence;
}
