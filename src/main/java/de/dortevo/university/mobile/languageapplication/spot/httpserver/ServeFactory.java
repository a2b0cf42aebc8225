/*
 * Routes each request to a RequestHandler subclass by matching its path against URI patterns that
 * subclasses supply through generateMap and callers add through register. The list stays sorted by
 * ascending priority, and get walks it in that order. For the first match it builds a fresh
 * handler by reflection through a constructor taking ServeShared and hands it the extracted
 * parameters. Classes already in the caller's skip list are passed over and the chosen class is
 * appended, so repeated calls with one list yield successive matches. With no match, a single
 * shared UnknownEndpoint is returned.
 */
package de.dortevo.university.mobile.languageapplication.spot.httpserver;

import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.spot.httpserver.handlers.UnknownEndpoint;

import fi.iki.elonen.NanoHTTPD;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jalvavo.hal.HalMatcher;

public abstract class ServeFactory {
    private final ServeShared serveShared;
    private final Comparator<RequestHandlerEntryMapItem> comparator;
    private final List<RequestHandlerEntryMapItem> map;
    private final RequestHandler unknownEndpoint;

    public ServeFactory(final ServeShared serveShared) {
        this.serveShared = serveShared;

        // Orders entries by priority ascending: with priorities 5 and 10, the entry at 5 is tried
        // first. Entries of equal priority keep their insertion order because Collections.sort is
        // stable.
        comparator = new Comparator<RequestHandlerEntryMapItem>() {
            @Override
            public int compare(RequestHandlerEntryMapItem o1, RequestHandlerEntryMapItem o2) {
                return Double.compare(o1.priority, o2.priority);
            }
        };
        // generateMap runs inside this constructor before unknownEndpoint is assigned, so a
        // subclass override runs on a partly built object.
        map = generateMap();
        unknownEndpoint = new UnknownEndpoint(serveShared);
    }

    /**
     * For each registered class implementing ServeLifecycleActionable, this creates a new instance
     * through its ServeShared constructor and calls initialize. Any failure, including a missing
     * constructor, is silently skipped.
     */
    public void initialize() {
        for (RequestHandlerEntryMapItem item : map) {
            if (ServeLifecycleActionable.class.isAssignableFrom(item._class)) {
                try {
                    ServeLifecycleActionable instance = (ServeLifecycleActionable) item._class.getDeclaredConstructor(
                            ServeShared.class
                    ).newInstance(serveShared);

                    instance.initialize();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Same walk as initialize, calling complete on another freshly built instance of each
     * lifecycle class.
     */
    public void complete() {
        for (RequestHandlerEntryMapItem item : map) {
            if (ServeLifecycleActionable.class.isAssignableFrom(item._class)) {
                try {
                    ServeLifecycleActionable instance = (ServeLifecycleActionable) item._class.getDeclaredConstructor(
                            ServeShared.class
                    ).newInstance(serveShared);

                    instance.complete();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public RequestHandler get(final NanoHTTPD.IHTTPSession session,
                              List<Class<? extends RequestHandler>> skip) {
        String sessionUri = session.getUri();
        String sessionUriQueryParameters = session.getQueryParameterString();

        RequestHandler requestHandler = null;
        Map<String, String> parameters = null;

        Map<String, String> tmpParameters;
        Class<? extends RequestHandler> tmpClass;
        for (RequestHandlerEntryMapItem item : map) {
            String uri = item.uri;
            tmpClass = item._class;

            // The skip list is both read and written; the caller passes the same list across
            // retries so that handlers already tried are left out.
            if (skip.contains(tmpClass)) {
                continue;
            }

            tmpParameters = getParameters(
                    uri,
                    sessionUri,
                    sessionUriQueryParameters
            );
            if (tmpParameters == null) {
                continue;
            }

            // A class that lacks an accessible constructor taking exactly ServeShared, or whose
            // constructor throws, is passed over, and the next matching entry is tried.
            try {
                requestHandler = tmpClass
                        .getDeclaredConstructor(
                                ServeShared.class
                        ).newInstance(serveShared);
            } catch (Exception ignore) {
                continue;
            }

            try {
                // Recording the class lets a later call with the same list resume after this
                // entry.
                skip.add(tmpClass);
                parameters = tmpParameters;
            } catch (Exception ignore) {
                parameters = tmpParameters;
                continue;
            }

            break;
        }

        if (requestHandler == null) {
            requestHandler = unknownEndpoint;
        }

        requestHandler.getParameters(parameters);

        return requestHandler;
    }

    public void register(final int priority,
                         final String uri,
                         final Class<? extends RequestHandler> _class) {
        safeAdd(map, priority, uri, _class);
    }

    protected abstract ArrayList<RequestHandlerEntryMapItem> generateMap();

    /**
     * Patterns starting with "/" or "{" are stored as given. Any other string is first looked up
     * through ApiEndpoints.getRootApiPath, and when that yields null it is reduced to its URI path
     * component. Any exception, such as malformed URI syntax or a null uri, drops the registration
     * without notice. The list is re-sorted after every add.
     */
    protected void safeAdd(final List<RequestHandlerEntryMapItem> map,
                           final int priority,
                           final String uri,
                           final Class<? extends RequestHandler> _class) {
        String tmpUri = uri;

        try {
            if (!tmpUri.startsWith("/") && !tmpUri.startsWith("{")) {
                String rootApiPath = ApiEndpoints.getRootApiPath(tmpUri);

                if (rootApiPath != null) {
                    tmpUri = rootApiPath;
                } else {
                    tmpUri = new URI(tmpUri).getPath();
                }
            }

            map.add(
                    new RequestHandlerEntryMapItem(
                            priority,
                            tmpUri,
                            _class
                    )
            );
            Collections.sort(map, comparator);
        } catch (Exception ignore) {
        }
    }

    /**
     * Tries the pattern against the bare path first. Only if that fails and a query string exists
     * does it try path plus "?" plus query, so patterns with query placeholders can still match.
     * Null means the entry does not match.
     */
    private Map<String, String> getParameters(final String patternUri,
                                              final String sessionUri,
                                              final String sessionUriQueryParameters) {
        Map<String, String> parameters;

        parameters = HalMatcher.safeMap(
                patternUri,
                sessionUri
        );
        if (parameters != null) {
            return parameters;
        }

        if (sessionUriQueryParameters != null) {
            parameters = HalMatcher.safeMap(
                    patternUri,
                    sessionUri + "?" + sessionUriQueryParameters
            );
            if (parameters != null) {
                return parameters;
            }
        }

        return null;
    }

    protected class RequestHandlerEntryMapItem {
        public final int priority;
        public final String uri;
        public final Class<? extends RequestHandler> _class;

        public RequestHandlerEntryMapItem(final int priority,
                                          final String uri,
                                          final Class<? extends RequestHandler> _class) {
            this.priority = priority;
            this.uri = uri;
            this._class = _class;
        }
    }
}
