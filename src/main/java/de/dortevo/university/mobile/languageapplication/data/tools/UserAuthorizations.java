/*
 * An authorization counts as secret when it is non-null and under 10 characters, so 9 characters
 * give true and 10 give false.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

public class UserAuthorizations {
    private UserAuthorizations() {
    }

    public static boolean isSecret(final String authorization) {
        return authorization != null && authorization.length() < 10;
    }
}
