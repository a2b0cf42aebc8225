/*
 * Room entity for a user account keyed by a non-null user id. It holds a name, an email, a user
 * type, access and refresh tokens and an active flag. Its string constants hold role names and
 * fixed marker values. preferences is kept out of the table. The six-argument constructor defaults
 * active to false, and Room uses the seven-argument one.
 */
package de.dortevo.university.mobile.languageapplication.data.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "users")
public class User implements DataEntity {

    public static final String ROLE_EDITOR = "CONTENT_SERVICE.statuses_visibility_role";

    public static final String ROLE_UMA_AUTHORIZATION = "uma_authorization";

    public static final String ROLE_QA = "CONTENT_SERVICE.qa_statuses_visibility_role";

    public static final String ROLE_OFFLINE_ACCESS = "offline_access";

    public final static String ROLE_TEACHER = "TEACHER";

    /**
     * These are plain marker strings, and nothing in this class reads them.
     */
    public final static String ANONYMOUS = "ANONYMOUS";

    public final static String GENERATED = "GENERATED";

    public final static String GENERATED_ACCESS_TOKEN = "GENERATED_ACCESS_TOKEN";

    public final static String GENERATED_REFRESH_TOKEN = "GENERATED_REFRESH_TOKEN";

    public final static String FAKE = "FAKE";

    public final static String SIGNED_UP = "SIGNED_UP";

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "user_id")
    public final String userId;

    @ColumnInfo(name = "username")
    public String username;

    @ColumnInfo(name = "email")
    public String email;

    @ColumnInfo(name = "user_type")
    public String userType;

    /**
     * Both tokens are stored as ordinary text columns in this table.
     */
    @ColumnInfo(name = "access_token")
    public String accessToken;

    @ColumnInfo(name = "refresh_token")
    public String refreshToken;

    /**
     * Mutable, so an account can be switched between active and inactive without rebuilding it.
     */
    @ColumnInfo(name = "active")
    public boolean active;

    /**
     * Not stored in this table and left null by both constructors, so it must be attached after
     * loading.
     */
    @Ignore
    public UserPreferences preferences;

    @Ignore
    public User(
            final String userId,
            final String username,
            final String email,
            final String userType,
            final String accessToken,
            final String refreshToken) {

        this(userId, username, email, userType, accessToken, refreshToken, false);
    }

    public User(
            final String userId,
            final String username,
            final String email,
            final String userType,
            final String accessToken,
            final String refreshToken,
            final boolean active) {

        this.userId = userId;
        this.username = username;
        this.email = email;
        this.userType = userType;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.active = active;
    }
}
