/*
 * Lists the available courses and checks that choosing one becomes the active course, both locally
 * and in the backend account.
 */
package de.dortevo.university.mobile.languageapplication.observable.subject;

import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Choose course and level: the course list of SubjectSelect/LevelSelect and the level the user picks. */
public class SubjectObservableTest extends ApiTestCase {

    @Test
    public void listsTheCoursesAndKeepsTheChosenLevel() {
        User user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        List<String> titles = new ArrayList<>();
        // Each course is written as language then title, for example "en English A1".
        for (Subject subject : await(Fi.get(SubjectObservable.class).fetchAll())) titles.add(subject.language + " " + subject.title);
        assertEquals(Arrays.asList("en English A1", "en English A2"), titles);

        // Selects course 2 for the registered user.
        await(Fi.get(UserSubjectObservable.class).selectSubject(user, 2));

        User active = await(Fi.get(UserObservable.class).fetchActive());
        // The active user is fetched again rather than reusing the registered one, so the choice
        // has to reach the stored user.
        assertEquals("English A2", await(Fi.get(SubjectObservable.class).fetchActiveFor(active)).title);
        // The backend account must also record course 2 as visited.
        assertTrue(backend.account(user.username).visitedSubjects.containsKey(2L));
    }
}
