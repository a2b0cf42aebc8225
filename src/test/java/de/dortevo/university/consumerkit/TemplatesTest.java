package de.dortevo.university.consumerkit;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Every kind of slide a lesson may hold (one valid slide of each of the 40 templates) is shown by the player. */
public class TemplatesTest extends PlayerTestCase {

    @Test
    public void everyTemplateIsShownWithoutAnError() throws Exception {
        JSONObject lesson;
        try (InputStream in = getClass().getResourceAsStream("lesson-all-templates.json")) {
            lesson = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray slides = lesson.getJSONObject("_embedded").getJSONArray("slides");
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < slides.length(); i++) {
            String template = slides.getJSONObject(i).getString("template");
            JSONObject one = new JSONObject(lesson.toString())
                    .put("progressionType", template.startsWith("GAME_") ? "GAME" : template.equals("FLASHCARD") ? "FLASHCARD" : "INTERACTION");
            one.getJSONObject("_embedded").put("slides", new JSONArray().put(slides.getJSONObject(i)));
            showPlayer();
            errors.clear();
            try {
                play(one);
            } catch (RuntimeException e) {
                failed.add(template + ": " + e);
            }
            for (RuntimeException error : errors) {
                // Robolectric plays no media: the player's audio and video errors are expected here
                if (!error.getClass().getSimpleName().matches("AudioException|VideoException")) failed.add(template + ": " + error);
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
