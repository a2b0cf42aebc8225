package de.dortevo.university.mobile.languageapplication.data.dao;

/**
 * Table names used in the queries of more than one place.
 */
public final class Tables {
    public static final String SPOT_CLIENT_CONFIGURATION = "spot_client_configuration";
    public static final String SPOT_SERVER_CONFIGURATION = "spot_server_configuration";

    private Tables() {
    }
}
