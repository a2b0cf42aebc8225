/*
 * Builds the subject list from cached responses in two passes: first the combined all.json
 * listing, then single-subject files named by number. Each single-subject file overrides the
 * listed subject with the same id. Both passes parse through one SubjectParser, and getName
 * produces the matching names: all.json with no arguments and <id>.json otherwise.
 */
package de.dortevo.university.mobile.languageapplication.cache.cao;

import de.dortevo.university.mobile.languageapplication.api.map.SubjectParser;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jalvavo.instancefactory.Fi;

public class SubjectCao extends BaseCacheRequestCao {

    public SubjectCao(final AssetsCao assetsCao) {
        super(assetsCao);
    }
    public SubjectCao() {
        this(Fi.get(AssetsCao.class));
    }

    public List<Subject> fetchAll() throws JSONException {
        final List<Subject> subjects = new ArrayList<>();
        final File directory = new File(assetsCao.getFilesAbsolutePath() + "/cached.requests/" + getRelativePath());
        final SubjectParser subjectParser = new SubjectParser();
        if (directory.exists()) {
            for (final File file: directory.listFiles()) {
                if (file.getName().equals("all.json")) {
                    final String jsonString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                    final JSONObject jsonObject = new JSONObject(jsonString);
                    final JSONArray subjectsJSONArray = jsonObject.getJSONObject("_embedded").getJSONArray("subjects");
                    for (int i=0; i<subjectsJSONArray.length(); i++) {
                        final JSONObject subjectJSONObject = subjectsJSONArray.getJSONObject(i);
                        // A subject in all.json that fails to parse is dropped without notice. A
                        // missing _embedded or subjects key above, or a parse failure in a
                        // single-subject file below, propagates as JSONException and aborts the
                        // whole fetch.
                        try {
                            subjects.add(subjectParser.parse(subjectJSONObject));
                        } catch (final JSONException exception) {}
                    }
                }
            }
            // This pass must run after all.json is read so that per-id files can replace listed
            // entries. Example: all.json lists ids 1, 2 and 3, and 2.json exists; the result is 1,
            // 3, 2, with the entry from 2.json appended last.
            for (final File file: directory.listFiles()) {
                if (file.getName().matches("[0-9]+.json")) {
                    final String jsonString = assetsCao.fetchTextAsset(file.getAbsolutePath());
                    final JSONObject jsonObject = new JSONObject(jsonString);
                    final Subject subject = subjectParser.parse(jsonObject);
                    for (final Subject s : subjects) {
                        if (s.id == subject.id) {
                            subjects.remove(s);
                            // Breaking right after remove keeps the for-each iterator from running
                            // on the modified list, so at most one match is removed.
                            break;
                        }
                    }
                    subjects.add(subject);
                }
            }
        }
        return subjects;
    }

    @Override
    public String getRelativePath(Object... arguments) {
        return "subject";
    }

    @Override
    public String getName(Object... arguments) {
        if (arguments.length == 0) {
            return "all" + ".json";
        }
        return arguments[0].toString() + ".json";
    }

}
