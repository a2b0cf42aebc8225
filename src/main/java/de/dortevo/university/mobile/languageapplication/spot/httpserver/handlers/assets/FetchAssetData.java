/*
 * Serves cached JSON data for one asset, chosen by the numeric id query parameter, through the
 * cache-and-authorization flow of CacheAuthorizationHandler. getCacheKey and getAssetFile both
 * derive from the same parsed id, and doServe publishes a FetchAssetDataEvent before delegating.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.assets;

import de.dortevo.university.mobile.languageapplication.data.tools.Context;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

/**
 * Fetch asset data handler
 */
public class FetchAssetData extends CacheAuthorizationHandler {

    /**
     * constructor
     *
     * @param serveShared spot share object
     */
    public FetchAssetData(final ServeShared serveShared) {
        super(serveShared);
    }

    @Override
    protected String getCacheKey() {
        // Parsing as long normalises the id, so id=007 gives key asset_7 and file 7.json; a
        // non-numeric id makes Long.parseLong throw NumberFormatException.
        long assetId = Long.parseLong(parameters.get.get("id"));

        return "asset_" + assetId;
    }

    @Override
    protected File getAssetFile() {
        long assetId = Long.parseLong(parameters.get.get("id"));

        return new File(Context.getFilesDir(context.get()).getAbsolutePath() + "/cached.requests/asset/" + assetId + ".json");
    }

    @Override
    protected NanoHTTPD.Response doServe(final NanoHTTPD.IHTTPSession session) {
        long assetId = Long.parseLong(parameters.get.get("id"));

        serveShared.events.onNext(new FetchAssetDataEvent(session.getRemoteIpAddress(), assetId));

        return super.doServe(session);
    }
}
