/*
 * Answers a request for the avatar offline bundle by turning the single row the DAO returns into a
 * JSON object. The cache key is fixed and does not depend on request parameters. doServe first
 * pushes a FetchAvatarOfflineBundleEvent with the caller's IP onto the shared event stream, and
 * only then hands the session to the inherited doServe. This class only supplies the key and the
 * data supplier; it never calls them itself.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.avatar;

import de.dortevo.university.mobile.languageapplication.data.dao.AvatarOfflineBundleDao;
import de.dortevo.university.mobile.languageapplication.data.entity.AvatarOfflineBundle;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.util.function.Supplier;

import org.json.JSONObject;

import timber.log.Timber;

public class FetchAvatarOfflineBundle extends CacheAuthorizationHandler {
    private final AvatarOfflineBundleDao avatarOfflineBundleDao;

    public FetchAvatarOfflineBundle(final AvatarOfflineBundleDao avatarOfflineBundleDao, final ServeShared serveShared) {
        super(serveShared);

        this.avatarOfflineBundleDao = avatarOfflineBundleDao;
    }

    @Override
    protected String getCacheKey() {
        // The key ignores all query parameters, unlike the chapter handlers, which append the
        // parsed id to theirs.
        return "avatar_offline_bundle";
    }

    @Override
    protected Supplier<byte[]> getDataSupplier() {
        // A missing row yields an empty byte array. Any exception while reading or building the
        // JSON is thrown, so no error body is cached; the server answers it with a 503.
        return () -> {
            JSONObject result = new JSONObject();
            try {
                AvatarOfflineBundle avatarOfflineBundle = avatarOfflineBundleDao.fetch();
                if (avatarOfflineBundle == null) {
                    Timber.d("AvatarOfflineBundle not found in database");
                    return new byte[0];
                }
                // Two output names differ from the entity fields: title is sent as assetTitle and
                // contentUrl as assetResourceLink, so clients must read those names.
                result.put("id", avatarOfflineBundle.id);
                result.put("assetId", avatarOfflineBundle.assetId);
                result.put("assetTitle", avatarOfflineBundle.title);
                result.put("assetResourceLink", avatarOfflineBundle.contentUrl);
                result.put("createdAt", avatarOfflineBundle.createdAt);

                // getBytes() without an argument encodes with the platform default charset.
                return result.toString().getBytes(); } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
        };
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        // The event is emitted before delegating, so it is sent whatever the inherited doServe
        // then returns.
        serveShared.events.onNext(new FetchAvatarOfflineBundleEvent(session.getRemoteIpAddress()));
        return super.doServe(session);
    }
}
