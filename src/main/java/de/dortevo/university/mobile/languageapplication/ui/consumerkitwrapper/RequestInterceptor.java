/*
 * Loads a slideshow's data.json from the directory given to setPath, rewrites the JSON and returns
 * it as a string. slideshow() reads the text through AssetsObservable, then normalizeJson walks
 * every nested object and array. Arrays under "slides" are reordered by their "order" field.
 * Objects that carry a nonzero assetId and a url get that url pointed at a matching file in the
 * directory's assets folder. setPath must be called before slideshow(), since both the data path
 * and the assets folder come from it, and disposables added through subscription() are held until
 * cleanup().
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkitwrapper;

import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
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

    private final CompositeDisposable compositeDisposable;

    /**
     * Base directory of the slideshow; null until setPath is called.
     */
    private String path;

    /**
     * Folder searched by getFileById; while it is null, no asset url is rewritten.
     */
    private File assets;
    public RequestInterceptor(AssetsObservable assetsObservable) {
        this.assetsObservable = assetsObservable;
        this.compositeDisposable = new CompositeDisposable();
    }

    public RequestInterceptor() {
        this(
            Fi.get(AssetsObservable.class)
        );
    }

    public void setPath(String path) {
        this.path = path;
        assets = new File(this.path + "/assets/");
    }

    public String slideshow() {
        // blockingGet waits on the calling thread for the asset; a failure here is thrown out of
        // the method, because it sits outside the try.
        String data = assetsObservable.fetchTextAsset(path + "/data.json")
            .blockingGet();

        try {
            JSONObject jsonObject = new JSONObject(data);
            normalizeJson(jsonObject);

            // unescape the "\/" sequences produced by JSONObject.toString()
            return jsonObject.toString().replaceAll("\\\\\\/", "/");
        } catch (Exception e) {
            // Malformed JSON ends here with an empty string instead of an exception.
            return "";
        }
    }

    public void cleanup() {
        this.compositeDisposable.clear();
    }

    /**
     * Lets subclasses tie a subscription's lifetime to cleanup().
     */
    protected void subscription(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    /**
     * Recurses through one object, descending into nested objects and arrays and noting the scalar
     * assetId and url. A key whose access throws JSONException is skipped. assetId and url may
     * come in any key order, so the url is rewritten only after the loop has seen every key.
     */
    private void normalizeJson(JSONObject jsonObject) {
        Iterator<String> iterator = jsonObject.keys();
        String key;
        // 0 doubles as "no assetId seen", so an asset whose id is 0 is never rewritten.
        long assetId = 0;
        String url = null;

        while (iterator.hasNext()) {
            key = iterator.next();
            try {
                Object object = jsonObject.get(key);
                if (object instanceof JSONObject) {
                    normalizeJson(jsonObject.getJSONObject(key));
                } else if (object instanceof JSONArray) {
                    normalizeJson(jsonObject.getJSONArray(key));

                    // The slides' children are normalized before the array is sorted, so sorting
                    // moves objects whose urls are already rewritten.
                    if (key.equals("slides")) {
                        normalizeSlides(jsonObject.getJSONArray(key));
                    }
                } else {
                    if (key.equals("assetId")) {
                        assetId = jsonObject.getLong(key);
                    } else if (key.equals("url")) {
                        url = jsonObject.getString("url");
                    }
                }
            } catch (JSONException ignore) {
            }
        }

        // point asset urls to the locally stored file
        if (assetId != 0 && url != null) {
            try {
                // With no matching file, the original url is kept.
                String file = getFileById(assetId);
                if (file != null) {
                    jsonObject.put("url", file);
                }
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * Rebuilds the array in ascending "order": for orders 3, 1, 2 the result is 1, 2, 3.
     * Collections.sort is stable, so equal orders keep their original sequence. Entries that are
     * not objects are never collected and so are dropped from the rebuilt array.
     */
    private void normalizeSlides(JSONArray jsonArray) {
        List<JSONObject> jsonObjectList = new ArrayList<>();

        int length = jsonArray.length();

        for (int i = 0; i < length; i++) {
            try {
                jsonObjectList.add(jsonArray.getJSONObject(i));
            } catch (JSONException ignore) {

            }
        }

        Collections.sort(jsonObjectList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    return Integer.compare(o1.getInt("order"), o2.getInt("order"));
                } catch (JSONException e) {
                    return 0;
                }
            }
        });

        // The same JSONArray instance is emptied and refilled, so the parent object keeps
        // referring to it.
        while (jsonArray.length() > 0) {
            jsonArray.remove(0);
        }

        for (JSONObject jsonObject : jsonObjectList) {
            jsonArray.put(jsonObject);
        }
    }

    /**
     * Array counterpart of the object walk: it only descends into nested containers, since an
     * assetId/url pair is looked for only among an object's keys.
     */
    private void normalizeJson(JSONArray jsonArray) {
        int length = jsonArray.length();

        for (int i = 0; i < length; i++) {
            try {
                Object object = jsonArray.get(i);
                if (object instanceof JSONObject) {
                    normalizeJson(jsonArray.getJSONObject(i));
                } else if (object instanceof JSONArray) {
                    normalizeJson(jsonArray.getJSONArray(i));
                }
            } catch (JSONException ignore) {
            }
        }
    }

    private String getFileById(long assetId) {
        File[] files = assets != null ? assets.listFiles() : null;
        if (files != null) {
            String id = Long.toString(assetId);
            for (File file : files) {
                if (!file.isDirectory()) {
                    String name = file.getName();
                    if (name.startsWith(id)
                        && (name.length() == id.length() || !Character.isDigit(name.charAt(id.length())))) {
                        return "file:///" + file.getAbsolutePath();
                    }
                }
            }
        }

        return null;
    }


}
