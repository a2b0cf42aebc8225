/*
 * Immutable summary of a creation batch: key, label, color, icon, creation date and its users
 * reduced to bare names, without ids or other user data.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import java.util.Date;
import java.util.List;

public class CreationBatchSummary implements DataEntity {
    public final String key;
    public final String label;
    public final Integer color;
    public final String icon;
    public final Date createdAt;
    public final List<User> users;

    public CreationBatchSummary(
            final String key,
            final String label,
            final Integer color,
            final String icon,
            final Date createdAt,
            final List<User> users) {
        this.key = key;
        this.label = label;
        this.color = color;
        this.icon = icon;
        this.createdAt = createdAt;
        this.users = users;
    }

    /**
     * This nested User carries only a name and is a separate type from the User entity referenced
     * elsewhere in the package.
     */
    public static class User {
        public final String name;

        public User(final String name) {
            this.name = name;
        }
    }
}
