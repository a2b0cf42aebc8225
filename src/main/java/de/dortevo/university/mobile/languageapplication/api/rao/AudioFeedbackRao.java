/*
 * Fetches the audio feedback entries for one feedback type and language. The endpoint template is
 * expanded, the response body is cached by type and language, and each element of its
 * audioFeedbacks array is parsed. Failures are logged under the public method's name and rethrown
 * unchanged.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import de.dortevo.university.mobile.languageapplication.api.map.AudioFeedbackParser;
import de.dortevo.university.mobile.languageapplication.cache.cao.AudioFeedbackCao;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalvavo.hal.Hal;
import org.jalvavo.instancefactory.Fi;

public class AudioFeedbackRao extends BaseRao {
    private final AudioFeedbackCao audioFeedbackCao;

    public AudioFeedbackRao(final AudioFeedbackCao audioFeedbackCao) {
        super();

        this.audioFeedbackCao = audioFeedbackCao;
    }

    public AudioFeedbackRao() {
        this(
                Fi.get(AudioFeedbackCao.class)
        );
    }

    public List<AudioFeedback> fetchAll(final String apiEndpointAudio, final String type, final String language) throws Exception {
        try {
            return doFetchAll(apiEndpointAudio, type, language);
        } catch (Exception e) {
            logException(e, "AudioFeedbackRao::fetchAll");

            throw e;
        }
    }

    private List<AudioFeedback> doFetchAll(final String apiEndpointAudio, final String type, final String language) throws Exception {
        // A null language is expanded as an empty string, while a null type is passed to Hal.safe
        // as it is.
        String url = Hal.safe(apiEndpointAudio, new HashMap<String, Object>() {{
            put("languageCode", language == null ? "" : language);
            put("audioFeedbackType", type);
        }});

        String asStringData = getResponseString(getResponse(new Request.Builder()
                .url(url)
                .build()));

        JSONObject object = new JSONObject(asStringData);
        JSONArray jsonArray = object.getJSONArray("audioFeedbacks");

        // Caching happens only after the audioFeedbacks array was found, so a body without that
        // array throws and is not cached. Errors while parsing single entries happen after the
        // body is already cached.
        audioFeedbackCao.cache(asStringData, type, language);

        AudioFeedbackParser parser = new AudioFeedbackParser();

        List<AudioFeedback> out = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            out.add(parser.parse(jsonArray.getJSONObject(i)));
        }

        return out;
    }
}
