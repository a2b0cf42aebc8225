package de.dortevo.university.mobile.languageapplication.data.entity;

/**
 * Only userId is final; the other fields can change after construction.
 */
public class User implements DataEntity {

    /**
     * Plain string constants; the text, not the constant name, is what any comparison with them
     * sees.
     */
    public static final String ROLE_EDITOR = "CONTENT_SERVICE.statuses_visibility_role";

    public static final String ROLE_UMA_AUTHORIZATION = "uma_authorization";

    public static final String ROLE_QA = "CONTENT_SERVICE.qa_statuses_visibility_role";

    public static final String ROLE_OFFLINE_ACCESS = "offline_access";

    public final static String ROLE_TEACHER = "TEACHER";

    public final static String ANONYMOUS = "ANONYMOUS";

    public final static String GENERATED = "GENERATED";

    public final static String GENERATED_ACCESS_TOKEN = "GENERATED_ACCESS_TOKEN";

    public final static String GENERATED_REFRESH_TOKEN = "GENERATED_REFRESH_TOKEN";

    public final static String FAKE = "FAKE";

    public final static String SIGNED_UP = "SIGNED_UP";

    public final String userId;

    public String username;

    public String email;

    public String userType;

    public String accessToken;

    public String refreshToken;

    public boolean active;

    /**
     * Not set by any constructor, so it stays null until assigned.
     */
    public UserPreferences preferences;

    /**
     * Leaves active false.
     */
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
