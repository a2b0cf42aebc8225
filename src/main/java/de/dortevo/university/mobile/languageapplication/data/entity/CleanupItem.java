/*
 * Immutable record of one file together with the type and language strings attached to it; every
 * field is set once in the constructor.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.io.File;

public class CleanupItem {
    public final File file;
    public final String type;
    public final String language;

    public CleanupItem(final File file, final String type, final String language) {
        this.file = file;
        this.type = type;
        this.language = language;
    }
}
