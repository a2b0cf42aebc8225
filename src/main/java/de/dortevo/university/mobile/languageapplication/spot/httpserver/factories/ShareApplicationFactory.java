/*
 * Builds the smallest route table, three literal paths: the homepage, the runtime error route and
 * /latest.apk served by FetchApk.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.factories;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeFactory;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.Homepage;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.RuntimeError;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.apk.FetchApk;

import java.util.ArrayList;

/**
 * Includes handlers for sharing the application.
 */
public class ShareApplicationFactory extends ServeFactory {
    /**
     * FactoryButler compares the requested factory name with this value, so renaming it changes
     * which name selects this table.
     */
    public static final String NAME = "shareApplication";

    public ShareApplicationFactory(ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    @SuppressWarnings("serial")
    protected ArrayList<RequestHandlerEntryMapItem> generateMap() {
        // As in the other factories, the double-brace anonymous ArrayList is why the serial
        // warning is suppressed.
        return new ArrayList<RequestHandlerEntryMapItem>() {{
            safeAdd(this, 0, "/", Homepage.class);
            safeAdd(this, 0, "/runtime-error", RuntimeError.class);
            safeAdd(this, 0, "/latest.apk", FetchApk.class);
        }};
    }
}
