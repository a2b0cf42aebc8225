/*
 * Builds the route table for the user exchange mode: besides the homepage and runtime error routes
 * it maps an identify route and four export-user paths, proceed, batches, finalize and fail, each
 * to its own handler. The identify route here uses the exchangeusers package's Identify, not the
 * one the default table uses.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.factories;

import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeFactory;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.Homepage;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.RuntimeError;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExportUserBatches;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExportUserFail;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExportUserFinalize;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.ExportUserProceed;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.exchangeusers.Identify;

import java.util.ArrayList;

public class ExchangeUsersServeFactory extends ServeFactory {
    /**
     * FactoryButler matches the requested name against this value to build this factory.
     */
    public static final String NAME = "exchangeUsers";

    public ExchangeUsersServeFactory(ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    @SuppressWarnings("serial")
    protected ArrayList<RequestHandlerEntryMapItem> generateMap() {
        // The list holds only these seven literal paths, with no brace pattern or catch-all entry
        // like the one in the default table.
        return new ArrayList<RequestHandlerEntryMapItem>() {{
            safeAdd(this, 0, "/", Homepage.class);
            safeAdd(this, 0, "/identify", Identify.class);
            safeAdd(this, 0, "/runtime-error", RuntimeError.class);

            safeAdd(this, 0, "/export-user-proceed", ExportUserProceed.class);
            safeAdd(this, 0, "/export-user-batches", ExportUserBatches.class);
            safeAdd(this, 0, "/export-user-finalize", ExportUserFinalize.class);
            safeAdd(this, 0, "/export-user-fail", ExportUserFail.class);
        }};
    }
}
