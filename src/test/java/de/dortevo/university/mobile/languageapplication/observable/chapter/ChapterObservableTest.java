/*
 * Walks a course's learning path through the observables, after an anonymous registration that
 * await waits out before any fetch. Chapter titles of course 1, method names, chapter 11's units
 * and a single unit are compared with fixed expected values from the backend.
 */
package de.dortevo.university.mobile.languageapplication.observable.chapter;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Method;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The learning path: a course's chapters (Main), their methods and lessons (Chapter, ContentUnitsGroup). */
public class ChapterObservableTest extends ApiTestCase {

    @Test
    public void readsChaptersMethodsAndLessonsOfACourse() {
        await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        List<String> chapters = new ArrayList<>();
        // Titles are compared in list order, so the order the chapters come back in is checked
        // too.
        for (Chapter chapter : await(Fi.get(ChapterObservable.class).fetchAll(1))) chapters.add(chapter.title);
        assertEquals(Arrays.asList("Greetings", "Numbers", "Level test"), chapters);

        List<String> methods = new ArrayList<>();
        for (Method method : await(Fi.get(MethodsObservable.class).fetchAll())) methods.add(method.name);
        assertEquals(Arrays.asList("LESSON", "GAME", "TEST"), methods);

        List<String> lessons = new ArrayList<>();
        // Each unit is written as method then title, for example "LESSON Hello and goodbye", so
        // its kind and its order are checked together.
        for (ContentUnit unit : await(Fi.get(ChapterObservable.class).fetch(11)).contentUnits) lessons.add(unit.method + " " + unit.title);
        assertEquals(Arrays.asList("LESSON Hello and goodbye", "GAME Greetings game"), lessons);

        // The unit is fetched with 121 and 12L; the test checks its title and that it has three
        // keywords.
        ContentUnit lesson = await(Fi.get(ContentUnitObservable.class).fetch(121, 12L));
        assertEquals("One to five", lesson.title);
        assertEquals(3, lesson.keywords.size());
    }
}
