/*
 * Drives DeepLinksManager.handle with link paths and checks which screens it starts. A Launches
 * context is registered as the ApplicationContext before each test and records the intents handed
 * to startActivitiesAsUser without starting anything. open() clears that record, requires handle
 * to succeed, checks that MainActivity is the first intent and returns the last one. The tests
 * cover a recovery link sent by the backend stub, course links for an anonymous user, and paths
 * that must be rejected.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks;

import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import androidx.test.core.app.ApplicationProvider;
import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity;
import de.dortevo.university.mobile.languageapplication.ui.content.ContentUnitsGroupActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.passwordrecovery.PasswordRecoveryActivity;
import de.dortevo.university.mobile.languageapplication.ui.personalcoach.PersonalCoachActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.jalvavo.instancefactory.Fi;
import org.jalvavo.instancefactory.InstanceFactory;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The links the splash hands to DeepLinksManager (path + query of the opened URL): first match wins, else none. */
public class DeepLinksManagerTest extends ApiTestCase {
    /**
     * JUnit creates a new test instance for each test method, so each test starts with an empty
     * record.
     */
    private final Launches launches = new Launches();

    /**
     * The handlers start their screens on the application context they are given; this one keeps them
     * (Robolectric does not record the task stacks DeeplinkActivityLauncher starts).
     */
    private static class Launches extends ContextWrapper {
        final List<Intent> started = new ArrayList<>();

        Launches() {
            super(ApplicationProvider.getApplicationContext());
        }

        @Override
        public int startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
            // Keeps every intent of the call in the given order and returns 0 without delegating,
            // so no activity is started.
            started.addAll(Arrays.asList(intents));
            return 0;
        }
    }

    @Before
    public void keepLaunches() {
        // Handlers that Fi resolves from here on get this recording context as their
        // ApplicationContext.
        InstanceFactory.set(launches, ApplicationContext.class);
    }

    @Test
    public void mailedRecoveryLinkOpensPasswordRecoveryWithItsCode() {
        backend.addUser("anna", "Secret123", "anna@mail.example");
        await(Fi.get(UserAuthenticationObservable.class).sendEmailPasswordRecoveryCode("anna"));
        // The backend stub keeps the links it would have mailed; the first is the one just sent.
        Uri link = Uri.parse(backend.recoveryLinks().get(0));

        Intent opened = open(link.getPath());
        assertEquals(PasswordRecoveryActivity.class.getName(), opened.getComponent().getClassName());
        // The extra holds the rest of the path after "/recovery/code=", so "/recovery/code=XYZ"
        // gives "XYZ".
        assertEquals(link.getPath().substring("/recovery/code=".length()), opened.getStringExtra("passwordRecoveryCodeId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void courseLinksChooseTheCourseAndOpenChapterMethodOrCoach() {
        // Course links are handled for a registered user; an anonymous one is enough.
        await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());

        Intent chapter = open("/subjects/en/2/units/locations/21");
        assertEquals(ChapterActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals(21L, chapter.getLongExtra("chapterId", 0));
        // Opening a chapter link in subject 2 also switches the active user's preferred subject to
        // 2.
        assertEquals(Long.valueOf(2), await(Fi.get(UserObservable.class).fetchActive()).preferences.subjectId);

        Intent method = open("/subjects/en/1/units/locations/11/method/LESSON");
        assertEquals(ContentUnitsGroupActivity.class.getName(), method.getComponent().getClassName());
        // In the backend stub data, the first LESSON unit of chapter 11 has id 111.
        assertEquals(111L, ((List<ContentUnit>) method.getSerializableExtra("contentUnits")).get(0).id);
        assertNotNull(method.getStringExtra("title"));

        Intent coach = open("/subjects/en/1/units/locations/12/talkingDolphin");
        assertEquals(PersonalCoachActivity.class.getName(), coach.getComponent().getClassName());
        assertEquals(12L, coach.getLongExtra("chapterId", 0));
        assertEquals("en", coach.getStringExtra("language"));
    }

    @Test
    public void otherLinksOpenNothing() {
        await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        // An unknown section, an upper-case language code, a trailing slash without an action, and
        // a recovery code of this form must each resolve to false.
        for (String path : new String[]{"/shop/items", "/subjects/EN/1", "/subjects/en/1/units/locations/11/", "/recovery/code=a-b"}) {
            assertFalse(path, await(Fi.get(DeepLinksManager.class).handle(path)));
        }
        // None of the four paths may record an intent.
        assertTrue(launches.started.isEmpty());
    }

    /** The screen the link opened, with Main under it. */
    private Intent open(String path) {
        // Clearing the record keeps launches from earlier calls in the same test from counting.
        launches.started.clear();
        assertTrue(path, await(Fi.get(DeepLinksManager.class).handle(path)));
        // Main must come first so that it sits under the opened screen; the last intent is the
        // target screen.
        assertEquals(MainActivity.class.getName(), launches.started.get(0).getComponent().getClassName());
        return launches.started.get(launches.started.size() - 1);
    }
}
