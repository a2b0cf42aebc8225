/*
 * Marker interface with no methods, implemented by the package's data classes.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

public interface DataEntity {
}
