package de.dortevo.university.mobile.languageapplication.ui.invalidcontentunit;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import de.dortevo.university.mobile.languageapplication.Screen;
import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.ui.consumerkit.ConsumerKitActivity;

import java.io.Serializable;

import org.jalvavo.instancefactory.Fi;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: a lesson whose stored copy lost its content links opens the repair screen, which fetches it anew. */
public class InvalidContentUnitActivityTest extends ApiTestCase {
    private ContentUnit broken;

    @Before
    public void storeABrokenLesson() {
        User user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        ContentUnit unit = await(Fi.get(ChapterObservable.class).fetch(12)).contentUnits.get(0);
        broken = new ContentUnit(unit.id, unit.chapterId, unit.index, unit.title, unit.method, unit.activityId, null,
                unit.slideshowId, unit.previewImageId, null, null, 0, null, unit.remoteUpdatedAt);
        broken.keywords = unit.keywords;
        await(Fi.get(ContentUnitObservable.class).store(broken));
    }

    private InvalidContentUnitActivity open() {
        Class<?> next = Fi.get(ContentManager.class).getContentActivity(broken);
        assertEquals(InvalidContentUnitActivity.class, next);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), next);
        intent.putExtra("contentUnit", broken);
        intent.putExtra("contentUnitId", (Serializable) broken.id);
        InvalidContentUnitActivity activity = start(InvalidContentUnitActivity.class, intent, 1);
        // the screen shows each outcome after 5 s (real time)
        for (int i = 0; i < 60 && !activity.isFinishing() && !Screen.text(activity).contains("No repaired"); i++) idle(1);
        return activity;
    }

    @Test
    public void theRepairedLessonOpensInThePlayer() {
        InvalidContentUnitActivity activity = open();

        Intent lesson = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsumerKitActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(121L, lesson.getSerializableExtra("contentUnitId"));
        ContentUnit repaired = (ContentUnit) lesson.getSerializableExtra("contentUnit");
        assertTrue(repaired.zippedContentUrl, repaired.zippedContentUrl.endsWith("/offlinebundle"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutARepairedVersionTheScreenSaysSoAndKeepsTheLesson() {
        backend.failRequests("/content/api/v1/contentunits/");
        InvalidContentUnitActivity activity = open();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Screen.text(activity), Screen.text(activity).contains("No repaired version of this lesson is available yet."));
        assertEquals(broken.title, await(Fi.get(ContentUnitObservable.class).fetchLocal(121)).title);
    }
}
