/*
 * Names and reads cached translation responses in the translation folder, one file per user
 * language, subject language and term. getName builds names of the form user_subject_term.json
 * with the term URI-encoded. fetchAll reads every file in the folder back and recovers the two
 * languages from the name.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import android.net.Uri;

import de.dortevo.university.mobile.languageapplication.data.entity.TranslationTerm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class TranslationCao extends BaseCacheRequestCao {

    public TranslationCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }
    public TranslationCao() {
        this(Fi.get(AssetsCao.class));
    }

    /**
     * Each file named user_subject_term.json, split at its first two underscores, becomes one
     * term. Both languages come from the file name; the term and translation come from
     * the JSON body. Names with fewer than three parts are skipped.
     */
    public List<TranslationTerm> fetchAll() throws JSONException {
        final List<TranslationTerm> translationTerms = new ArrayList<>();
        final File directory = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath());
        if (directory.exists()) {
            for (final File file: directory.listFiles()) {
                // The limit of 3 keeps any further underscores inside the last part, so
                // en_de_a_b.json gives en, de and a_b.json. For this to work, the language codes
                // themselves must contain no underscore. Any file whose name has two underscores
                // is read, whatever its extension.
                final String[] nameParts = file.getName().split("_", 3);
                if (nameParts.length == 3) {
                    final String userLanguage = nameParts[0];
                    final String subjectLanguage = nameParts[1];
                    final String jsonString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                    final JSONObject jsonObject = new JSONObject(jsonString);
                    translationTerms.add(new TranslationTerm(
                            jsonObject.getString("term"),
                            jsonObject.getString("translation"),
                            userLanguage,
                            subjectLanguage
                    ));
                }
            }
        }
        return translationTerms;
    }

    @Override
    public String getRelativePath(Object... arguments) {
        return "translation";
    }

    @Override
    public String getName(Object... arguments) {
        // Example: arguments en, de and guten tag give en_de_guten%20tag.json. All three arguments
        // must be Strings, or the casts throw ClassCastException.
        return ((String) arguments[0]) + "_" + ((String) arguments[1]) + "_" + Uri.encode((String) arguments[2]) + ".json";
    }

}
