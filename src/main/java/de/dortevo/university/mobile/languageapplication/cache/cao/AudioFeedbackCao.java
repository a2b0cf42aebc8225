/*
 * Caches audio feedback responses as JSON files under cached.requests/audiofeedback and reads them
 * all back. Writing goes through the inherited cache method, which names each file from a subject
 * handle and an optional language handle. fetchAll scans the folder, parses the audioFeedbacks
 * array of every matching file and merges the results by id.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.AudioFeedbackParser;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class AudioFeedbackCao extends BaseCacheRequestCao {
    public AudioFeedbackCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }

    public AudioFeedbackCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<AudioFeedback> fetchAll() throws JSONException {
        List<AudioFeedback> _audioFeedbacks = new ArrayList<AudioFeedback>();

        // This is the same folder that getFolderPath returns. The relative path ignores its
        // params, so an empty array is enough.
        File folder = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath(new Object[0]));
        AudioFeedbackParser audioFeedbackParser = new AudioFeedbackParser();
        if (folder.exists()) {
            File[] files = folder.listFiles();
            // File.listFiles gives no guaranteed order, so when two files hold the same id, which
            // one survives depends on the order returned.
            for (File file : files) {
                // Names written by getName, such as en_5.json, pass this check; files whose names
                // do not match are skipped.
                if (!file.getName().matches("[a-zA-Z0-9_-]+\\.json")) {
                    continue;
                }
                String audioFeedbacksString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                JSONObject audioFeedbacksJSONObject = new JSONObject(audioFeedbacksString);

                JSONArray audioFeedbacksJSONArray = audioFeedbacksJSONObject.getJSONArray("audioFeedbacks");
                List<AudioFeedback> audioFeedbacks = new ArrayList<AudioFeedback>();
                for (int i = 0; i < audioFeedbacksJSONArray.length(); i++) {
                    AudioFeedback audioFeedback = audioFeedbackParser.parse(audioFeedbacksJSONArray.getJSONObject(i));
                    audioFeedbacks.add(audioFeedback);
                }

                // An earlier entry with the same id is dropped and the new one is appended, so the
                // result holds at most one entry per id and later files win.
                for (AudioFeedback currentAudioFeedback : audioFeedbacks) {
                    for (int i = 0; i < _audioFeedbacks.size(); i++) {
                        if (_audioFeedbacks.get(i).id == currentAudioFeedback.id) {
                            _audioFeedbacks.remove(_audioFeedbacks.get(i));
                            break;
                        }
                    }
                    _audioFeedbacks.add(currentAudioFeedback);
                }
            }
        }
        return _audioFeedbacks;
    }

    @Override
    public String getRelativePath(final Object[] params) {
        return "audiofeedback";
    }

    @Override
    public String getName(final Object... params) {
        // Example: getName(5, "en") gives en_5.json and getName(5) gives null_5.json; a null
        // subject handle is written as SLIDESHOW.
        Object subjectHandle = params[0];
        Object languageHandle = null;
        if (params.length > 1) {
            languageHandle = params[1];
        }
        return (languageHandle == null ? "null" : languageHandle.toString())
                + "_" + (subjectHandle == null ? "SLIDESHOW" : subjectHandle.toString())
                + ".json";
    }
}
