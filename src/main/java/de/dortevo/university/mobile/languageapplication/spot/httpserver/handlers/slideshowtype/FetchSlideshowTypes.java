/*
 * Answers a POST whose JSON body holds an "ids" array with a JSON object that maps each slideshow
 * id to its stored type. doServe parses the ids, sorts them and stores them as one "sorted_ids"
 * parameter through getParameters, posts an event, then hands control to the parent's doServe.
 * getCacheKey and getDataSupplier both read that same parameter, so the posted ids reach the
 * database query through it. Because the ids are sorted first, the same set of ids sent in any
 * order gives the same key string.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.slideshowtype;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.SlideshowTypeDao;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.SafeJSONObject;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.ServeShared;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.CacheAuthorizationHandler;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class FetchSlideshowTypes extends CacheAuthorizationHandler {

    /**
     * Parameter name written by doServe and read back by getCacheKey and getDataSupplier; all
     * three must agree on it.
     */
    private final static String parameterSortedIds = "sorted_ids";

    private final SlideshowTypeDao slideshowTypeDao;

    /**
     * Takes the DAO directly, so a caller can supply its own instance.
     */
    public FetchSlideshowTypes(final SlideshowTypeDao slideshowTypeDao, final ServeShared serveShared) {
        super(serveShared);

        this.slideshowTypeDao = slideshowTypeDao;
    }

    public FetchSlideshowTypes(final ServeShared serveShared) {
        // Takes the DAO from the ApplicationDatabase instance that Fi.get returns.
        this(Fi.get(ApplicationDatabase.class).slideshowTypeDao(), serveShared);
    }

    @Override
    protected String getCacheKey() {
        // For ids posted as [3, 1] the key is "slideshow_types_[1, 3]"; with no parameter set it
        // becomes "slideshow_types_null".
        return "slideshow_types_" + parameters.get.get(parameterSortedIds);
    }

    @Override
    protected Supplier<byte[]> getDataSupplier() {
        return () -> {
            try {
                String ids = parameters.get.get(parameterSortedIds);

                // With no ids parameter the body is empty rather than a JSON object.
                if (ids == null) {
                    return new byte[] {};
                }

                // The parameter holds List.toString output such as "[1, 3]", which is also a valid
                // JSON array, so it parses back into the ids.
                JSONArray array = new JSONArray(ids);
                List<Long> is = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    is.add(array.getLong(i));
                }

                // Ids with no matching row add no entry, so the map may hold fewer keys than ids
                // were sent.
                List<SlideshowType> slideshowTypes = slideshowTypeDao.fetchBySlideshowId(is);

                JSONObject _parent = new JSONObject();
                JSONObject _data = new JSONObject();
                // The inner object is attached before it is filled; later puts still show up in
                // the output because the parent holds a reference to it.
                _parent.put("idToProgressionTypeMap", _data);

                for (SlideshowType slideshowType : slideshowTypes) {
                    // JSON keys are strings, so slideshow 1 becomes "1"; a second row with the
                    // same slideshowId replaces the earlier value.
                    _data.put(String.valueOf(slideshowType.slideshowId), slideshowType.type);
                }

                return _parent.toString().getBytes();
            } catch (Exception e) {
                // Failures are thrown out of the supplier, so no error body is stored under the
                // key; doServe turns them into a 503 response.
                throw new RuntimeException(e);
            }
        };
    }

    @Override
    protected NanoHTTPD.Response doServe(NanoHTTPD.IHTTPSession session) {
        // Only POST is handled; every other method gets a 400 naming the method.
        if (session.getMethod().equals(NanoHTTPD.Method.POST)) {
            try {
                Map<String, String> files = new HashMap<>();
                // For a non-form body, NanoHTTPD's parseBody stores the raw body under the
                // "postData" key.
                session.parseBody(files);

                JSONObject _parent = new JSONObject(files.get("postData"));
                JSONArray _data = _parent.getJSONArray("ids");

                int length = _data.length();
                List<Long> ids = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    ids.add(_data.getLong(i));
                }
                Map<String, String> map = new HashMap<>();
                // Sorting ascending makes the key independent of the order the client sent.
                Collections.sort(ids);
                map.put(parameterSortedIds, ids.toString());
                getParameters(map);

                // The event is posted before the parent runs, so it is sent even if building the
                // body later fails.
                serveShared.events.onNext(new FetchSlideshowTypesEvent(session.getRemoteIpAddress()));

                return super.doServe(session);
            } catch (Exception e) {
                // Any failure here, such as a body that is not JSON or has no "ids" array, becomes
                // a 503 carrying the exception.
                return serve(NanoHTTPD.Response.Status.SERVICE_UNAVAILABLE, new SafeJSONObject() {{
                    put("unexpected_exception", e);
                }});
            }
        }

        return serve(NanoHTTPD.Response.Status.BAD_REQUEST, new SafeJSONObject() {{
            put("unsupported_method", session.getMethod().name());
        }});
    }

}
