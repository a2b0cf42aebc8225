/*
 * Holds the header names the spot client uses to send its identity and its access token.
 */
package de.dortevo.university.mobile.languageapplication.spot;

public final class SpotConfiguration {

    public static final String IDENTITY_KEY = "identity";
    public static final String TOKEN_KEY = "token";



    private SpotConfiguration() {
    }

}
