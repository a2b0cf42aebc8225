package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;

/**
 * id, createdAt and updatedAt are fixed at construction. key, label, creatorId, color and icon can
 * be reassigned, and color may be null.
 */
public class CreationBatch implements DataEntity {
    public final long id;
    public String key;
    public String label;
    public String creatorId;
    public Integer color;
    public String icon;
    public final Date createdAt;
    public final Date updatedAt;

    public CreationBatch(
            final long id,
            final String key,
            final String label,
            final String creatorId,
            final Integer color,
            final String icon,
            final Date createdAt,
            final Date updatedAt) {
        this.id = id;
        this.key = key;
        this.label = label;
        this.creatorId = creatorId;
        this.color = color;
        this.icon = icon;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }
}
