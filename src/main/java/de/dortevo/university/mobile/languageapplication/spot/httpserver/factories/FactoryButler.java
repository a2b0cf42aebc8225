/*
 * Turns a factory name into a newly built ServeFactory bound to the given ServeShared. Names are
 * compared with case-sensitive equals against each factory's NAME constant, so exchangeUsers,
 * default and shareApplication select their tables, and a null name throws NullPointerException.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.factories;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeFactory;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;

public final class FactoryButler {
    private FactoryButler() {
    }

    public static ServeFactory get(String factory, ServeShared serveShared) {
        if (factory.equals(ExchangeUsersServeFactory.NAME)) {
            return new ExchangeUsersServeFactory(serveShared);
        } else if (factory.equals(DefaultServeFactory.NAME)) {
            return new DefaultServeFactory(serveShared);
        } else if (factory.equals(ShareApplicationFactory.NAME)) {
            return new ShareApplicationFactory(serveShared);
        }
        else {
            // unknown factory names fall back to the default factory
            return new DefaultServeFactory(serveShared);
        }
    }
}
