/*
 * Immutable pairing of a URL string with a local File, both stored as given.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.io.File;

public class LocalAsset implements DataEntity {
    public final String url;
    public final File file;

    public LocalAsset(final String url, final File file) {
        this.url = url;
        this.file = file;
    }
}
