/*
 * Immutable holder of one library record: an id, a version, a library string, an asset id, a list
 * of tag strings and a creation date.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;
import java.util.List;

public class ConsumerKitWrapperLibrary implements DataEntity {
    public final long id;
    public final String version;
    public final String library;
    public final long assetId;
    public final List<String> tags;
    public final Date createdAt;

    public ConsumerKitWrapperLibrary(final long id, final String version, final String library, final long assetId, final List<String> tags, final Date createdAt) {
        this.id = id;
        this.version = version;
        this.library = library;
        this.assetId = assetId;
        // The list and the date are kept as the given references, so later changes made by the
        // caller show through here.
        this.tags = tags;
        this.createdAt = createdAt;
    }
}
