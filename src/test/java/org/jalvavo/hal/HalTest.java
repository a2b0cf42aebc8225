/*
 * Checks Hal's expansion of URI templates and HalMatcher's reverse match, which pulls variable
 * values out of a concrete URL.
 */
package org.jalvavo.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class HalTest {
    @Test
    public void expandsTemplates() {
        Map<String, Object> vars = new HashMap<>();
        vars.put("id", 42L);
        vars.put("languageCode", "de");
        assertEquals("https://api.example/subjects/42/chapters?language=de",
                Hal.safe("https://api.example/subjects/{id}/chapters{?language}", mapOf("id", 42L, "language", "de")));
        assertEquals("https://api.example/subjects/42/de", Hal.safe("https://api.example/subjects/{id}/{languageCode}", vars));
        // With no variables given, the optional query part {?detailed} is dropped entirely.
        assertEquals("https://api.example/subjects", Hal.safe("https://api.example/subjects{?detailed}"));
        assertNull(Hal.safe((String) null));
    }

    @Test
    public void matchesTemplatesBack() {
        // {*version} captures 1.2.3, dots included, up to the literal .apk.
        assertEquals("1.2.3", HalMatcher.safeMap("https://cdn.example/releases/{*version}.apk",
                "https://cdn.example/releases/1.2.3.apk").get("version"));
        assertEquals("7", HalMatcher.safeMap("/content/api/v1/subjects/{id}", "/content/api/v1/subjects/7").get("id"));
        assertEquals("20", HalMatcher.safeMap("/packs/{@tag}/{@pageSize}", "/packs/animals/20").get("pageSize"));
        // A missing trailing {@...} segment still matches: the map is non-null, but pageSize is
        // null.
        assertEquals(null, HalMatcher.safeMap("/packs/{@tag}/{@pageSize}", "/packs/animals").get("pageSize"));
    }

    @Test
    public void noMatchGivesNull() {
        // A differing literal segment (chapters instead of subjects) gives no map at all.
        assertNull(HalMatcher.safeMap("/content/api/v1/subjects/{id}", "/content/api/v1/chapters/7"));
        assertNull(HalMatcher.safeMap("/content/api/v1/subjects/{id}", null));
    }

    /**
     * Pairs even positions as keys with the following odd positions as values; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> mapOf(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
