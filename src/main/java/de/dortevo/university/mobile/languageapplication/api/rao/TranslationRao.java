/*
 * Translates one term between two languages by calling a translation endpoint. It stores the raw
 * reply in TranslationCao, keyed by source, target and term, and returns the server's term and
 * translation as a TranslationTerm; translateTerm logs and rethrows any failure.
 */
package de.dortevo.university.mobile.languageapplication.api.rao;

import android.net.Uri;

import de.dortevo.university.mobile.languageapplication.cache.cao.TranslationCao;
import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class TranslationRao extends BaseRao {
    private final TranslationCao translationCao;

    public TranslationRao(final TranslationCao translationCao) {
        this.translationCao = translationCao;
    }

    public TranslationRao() {
        this(Fi.get(TranslationCao.class));
    }

    public TranslationTerm translateTerm(final String apiEndpointTranslation, final String sourceLanguage, final String targetLanguage, final String term) throws Exception {
        try {
            return doTranslateTerm(apiEndpointTranslation, sourceLanguage, targetLanguage, term);
        } catch (Exception e) {
            logException(e, "TranslationRao::translateTerm");

            throw e;
        }
    }

    private TranslationTerm doTranslateTerm(final String apiEndpointTranslation, final String sourceLanguage, final String targetLanguage, final String term) throws Exception {
        // An empty term returns empty strings without any request or cache write; a null term
        // throws NullPointerException here.
        if (term.isEmpty()) {
            return new TranslationTerm("", "", sourceLanguage, targetLanguage);
        }

        // The base URL is concatenated directly, so it must end in a slash. Only the term is
        // percent-encoded: "good day" becomes good%20day, while the language codes go in raw.
        Response response = getResponse(
                new Request.Builder()
                        .url(apiEndpointTranslation +
                                "translation/" +
                                sourceLanguage + "/" +
                                targetLanguage + "/" +
                                Uri.encode(term))
                        .build()
        );

        String json = getResponseString(response);

        JSONObject item = new JSONObject(json);

        // The reply is cached before its fields are read, so a reply lacking term or translation
        // is stored even though getString then throws.
        translationCao.cache(json, sourceLanguage, targetLanguage, term);

        return new TranslationTerm(
                item.getString("term"),
                item.getString("translation"),
                sourceLanguage,
                targetLanguage
        );
    }
}
