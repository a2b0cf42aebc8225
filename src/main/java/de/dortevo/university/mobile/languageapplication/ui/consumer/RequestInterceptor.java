/*
 * Serves content requests from local storage. setPath must be called before slideshow or
 * contentAsset, because both build paths from the lesson folder it stores, and getFileById
 * searches the assets folder it derives. slideshow loads data.json, sorts every "slides" array by
 * "order" and points asset URLs at matching local files, then serialises the JSON again. The
 * stream methods open a file under the lesson folder, the app files directory, the cached
 * game-pack folder or a raw path through AssetsCao, and fall back to null or an empty stream on
 * any exception. Disposables that subclasses register are held until cleanup.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.cache.cao.AssetsCao;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class RequestInterceptor {
    private final AssetsObservable assetsObservable;
    private final AssetsCao assetsCao;
    private final String fileDir;
    private final CompositeDisposable compositeDisposable;

    private File assets;
    private String path;

    public RequestInterceptor() {
        this(
                Fi.get(AssetsObservable.class),
                Fi.get(AssetsCao.class),
                Fi.get(ApplicationContext.class)
        );
    }

    public RequestInterceptor(
            final AssetsObservable assetsObservable,
            final AssetsCao assetsCao,
            final Context context
    ) {
        this.assetsObservable = assetsObservable;
        this.assetsCao = assetsCao;
        // The files directory is read once here, so every later request resolves against this same
        // base path.
        this.fileDir = de.dortevo.university.mobile.languageapplication.data.tools.Context.getFilesDir(context).getPath();
        this.compositeDisposable = new CompositeDisposable();
    }

    //region SETTER

    public void setPath(final String path) {
        this.path = path;
        assets = new File(path + "/" + "assets/");
    }

    //endregion

    //region PUBLIC

    public String slideshow() {
        // This call sits outside the try, so a failure while fetching is not caught and reaches
        // the caller. Only the parsing below falls back to "".
        final String content = assetsObservable.fetchTextAsset(path + "/" + "data.json").blockingGet();
        try {
            final JSONObject json = new JSONObject(content);
            normalizeJson(json);
            // JSONObject.toString escapes "/" as "\/". This regex matches a backslash followed by
            // a slash and turns it back into a plain slash, so the rewritten URLs come out
            // unescaped.
            return json.toString().replaceAll("\\\\\\/", "/");
        } catch (Exception e) {
            return "";
        }
    }

    public InputStream contentAsset(final String url) {
        try {
            final String[] parts = url.split("/");
            final String FILE_NAME = parts[parts.length - 1];
            final File file = new File(path + "/" + "assets/" + FILE_NAME);

            return assetsCao.fetchBinaryAsset(file);
        } catch (Exception e) {
            // On any failure the caller gets an empty stream rather than null; its first read
            // already reports end of data.
            return new InputStream() {
                @Override
                public int read() {
                    return -1;
                }
            };
        }
    }

    public InputStream fileAsset(final String url) {
        try {
            final String fileName = Assets.offlineAssetPath(url);
            // This local shadows the path field, so the lesson folder plays no part here.
            final String path = fileDir + "/" + fileName;
            final File file = new File(path);
            return assetsCao.fetchBinaryAsset(file);
        } catch (Exception e) {
            return null;
        }
    }

    public InputStream contentGamePacks(final String url) {
        try {
            final String gamePacksDir = fileDir + "/" + "cached.requests/gamepacks" + "/";
            final String[] parts = url.split("/");
            final String ID = parts[parts.length - 1];
            // For example, ".../gamepacks/42" opens fileDir/cached.requests/gamepacks/42.json.
            final File file = new File(gamePacksDir + ID + ".json");

            return assetsCao.fetchBinaryAsset(file);
        } catch (Exception e) {
            return null;
        }
    }

    public InputStream assetsJsonString(final List<Long> assetIds) {
        try {
            // This blocks until the details string arrives, then encodes it as UTF-8 bytes.
            return new ByteArrayInputStream(assetsObservable.assetDetailsAsString(assetIds).blockingGet().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    public InputStream publicAsset(final String url) {
        try {
            // The url is used as a filesystem path exactly as given.
            final File file = new File(url);
            return assetsCao.fetchBinaryAsset(file);
        } catch (Exception e) {
            return null;
        }
    }

    public void cleanup() {
        // clear disposes every held subscription, and the container can still take new ones
        // afterwards.
        compositeDisposable.clear();
    }

    //endregion

    //region PROTECTED

    protected void subscription(final Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    //endregion

    //region PRIVATE

    private void normalizeJson(final JSONObject json) {
        final Iterator<String> keys = json.keys();
        // id and path only gather this object's own scalar keys. Nested objects recurse with their
        // own locals, so an assetId in a child never triggers a rewrite of the parent.
        long id = 0;
        String path = null;
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                Object obj = json.get(key);
                if (obj instanceof JSONObject) {
                    normalizeJson(json.getJSONObject(key));
                } else if (obj instanceof JSONArray) {
                    // Nested contents are normalised before the array is sorted. The sort is
                    // chosen by the parent key, so only arrays stored under "slides" are
                    // reordered.
                    normalizeJson(json.getJSONArray(key));
                    if (key.equals("slides")) {
                        normalizeSlides(json.getJSONArray(key));
                    }
                } else if (key.equals("assetId")) {
                    id = json.getLong(key);
                } else if (key.equals("url")) {
                    // This value only shows that a url key exists. The rewrite below does not use
                    // it.
                    path = json.getString("url");
                }
            } catch (JSONException e) {

            }
        }

        // An id of 0 counts as absent. If no local file matches, the original url stays in place.
        if (id != 0 && path != null) {
            try {
                final String file = getFileById(id);
                if (file != null) {
                    json.put("url", file);
                }
            } catch (JSONException e) {
            }
        }
    }

    private void normalizeSlides(final JSONArray jsonArray) {
        final int length = jsonArray.length();
        final List<JSONObject> slides = new ArrayList<>();
        // Elements that are not objects are not collected here, so the rebuild below leaves them
        // out of the array.
        for (int i = 0; i < length; i++) {
            try {
                slides.add(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
            }
        }

        // A missing or non-integer "order" compares as equal. Because Collections.sort is stable,
        // such ties keep their original order, while orders 3, 1, 2 become 1, 2, 3.
        Collections.sort(slides, new Comparator<JSONObject>() {
            @Override
            public int compare(final JSONObject o1, final JSONObject o2) {
                try {
                    return Integer.compare(o1.getInt("order"), o2.getInt("order"));
                } catch (JSONException e) {
                    return 0;
                }
            }
        });
        // The array is emptied and refilled in place, so the parent JSON keeps its reference and
        // serialises the sorted order.
        while (jsonArray.length() > 0) {
            jsonArray.remove(0);
        }
        for (final JSONObject slide : slides) {
            jsonArray.put(slide);
        }
    }

    private void normalizeJson(final JSONArray array) {
        final int length = array.length();
        for (int i = 0; i < length; i++) {
            try {
                Object obj = array.get(i);
                if (obj instanceof JSONObject) {
                    normalizeJson(array.getJSONObject(i));
                } else if (obj instanceof JSONArray) {
                    normalizeJson(array.getJSONArray(i));
                }
            } catch (JSONException e) {
            }
        }
    }

    private String getFileById(final long id) {
        if (assets != null && assets.exists()) {
            for (File file : assets.listFiles()) {
                final String name = file.getName();
                final String prefix = Long.toString(id);
                // The name must start with the id's digits and must not continue with a digit. For
                // id 12, "12" and "12.png" match but "123.png" does not. The first match in
                // listing order wins.
                if (!file.isDirectory() && name.startsWith(prefix)
                        && (name.length() == prefix.length() || !Character.isDigit(name.charAt(prefix.length())))) {
                    if (file.getAbsolutePath().endsWith(".svg")) {
                        return "https:///" + file.getAbsolutePath();
                    } else {
                        return "file:///" + file.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    //endregion
}
