/*
 * Returns the version string of the consumer kit wrapper stored under the key public as plain
 * text. If no such row exists, it returns a 404 with the same XML BlobNotFound body the package
 * handler uses. It extends AuthorizationRequired rather than the weak variant used for the package
 * download. The event with the caller's IP is emitted before the lookup, so it is sent whether or
 * not a row is found.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.consumerkit;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.ConsumerKitWrapperDao;
import de.dortevo.university.mobile.languageapplication.data.entity.ConsumerKitWrapper;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.AuthorizationRequired;

import fi.iki.elonen.NanoHTTPD;

import java.util.Date;

import org.jalvavo.instancefactory.Fi;

public class FetchConsumerKitVersion extends AuthorizationRequired {
    private final ConsumerKitWrapperDao consumerKitWrapperDao;

    public FetchConsumerKitVersion(ConsumerKitWrapperDao consumerKitWrapperDao,
                                   ServeShared serveShared) {
        super(serveShared);

        this.consumerKitWrapperDao = consumerKitWrapperDao;
    }

    public FetchConsumerKitVersion(ServeShared serveShared) {
        // Gets the DAO by calling consumerKitWrapperDao() on Fi.get(ApplicationDatabase.class);
        // the other constructor takes the DAO from the caller instead.
        this(Fi.get(ApplicationDatabase.class).consumerKitWrapperDao(), serveShared);
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        serveShared.events.onNext(new FetchConsumerKitVersionEvent(session.getRemoteIpAddress()));

        // The DAO is queried on every request with the fixed key public; this handler does no
        // caching of its own.
        ConsumerKitWrapper consumerKitWrapper = consumerKitWrapperDao.fetch("public");
        if (consumerKitWrapper != null) {
            // The body is the raw version text, which matches the version part of the zip name
            // that FetchConsumerKitPackage looks up.
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain", consumerKitWrapper.version);
        } else {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>BlobNotFound</Code><Message>The specified blob does not exist.\nRequestId: undefined\nTime:" + new Date().toString() + "</Message></Error>");
        }
    }
}
