package de.dortevo.university.mobile.languageapplication.ui.storyline;

import android.content.Intent;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.ApiEndpoints;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: a storyline lesson (a web page with no slideshow) whose xAPI result reaches the app through the page's request bridge. */
public class StorylineActivityTest extends ApiTestCase {

    @Test
    public void thePageOpensAndItsStatementIsScoredAndQueuedForTheLearningRecordStore() {
        User user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        // a storyline lesson as its chapter leaves it stored: no slideshow, a web page and its zip
        String page = backend.getRootUrl() + "/storylines/7/story.html";
        ContentUnit unit = new ContentUnit(131, 12L, 3, "A short story", "LESSON", "activity-131", 7L, null, null,
                page, backend.getRootUrl() + "/storylines/7.zip", 0, null, new Date());
        unit.keywords = new ArrayList<>();
        await(Fi.get(ContentUnitObservable.class).store(unit));
        Class<?> next = Fi.get(ContentManager.class).getContentActivity(unit);
        assertEquals(StorylineActivity.class, next);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), next);
        intent.putExtra("contentUnit", unit);
        intent.putExtra("contentUnitId", (Serializable) unit.id);

        StorylineActivity activity = start(StorylineActivity.class, intent, 1);
        WebView web = activity.findViewById(R.id.web);
        ShadowWebView shadow = shadowOf(web);
        for (int i = 0; i < 50 && shadow.getLastLoadedUrl() == null; i++) idle(1);
        assertEquals(page, shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(web, page);
        idle(1);
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));

        // the page's request replacement hands the LRS statement to window.FakeXMLHttpRequest
        JavaScriptInterface bridge = (JavaScriptInterface) shadow.getJavascriptInterface("FakeXMLHttpRequest");
        String lrs = ApiEndpoints.getApiEndpoints().learningRecordStoreService + "?lesson_id=131";
        String headers = "{\"Authorization\":\"Bearer " + user.accessToken + "\"}";
        String statement = "{\"result\":{\"completion\":true,\"score\":{\"scaled\":0.9}}}";
        bridge.persist("POST", headers, lrs, statement);
        bridge.send("POST", headers, lrs, statement);

        Score score = null;
        for (int i = 0; i < 50 && score == null; i++) {
            idle(1);
            score = Fi.get(ScoreObservable.class).fetchLocalScore(user, 131).blockingGet();
        }
        assertNotNull(score);
        assertEquals(0.9, score.value, 0.001);
        assertEquals(3, score.calculated);
        assertEquals(statement, await(Fi.get(LrsObservable.class).fetchAll()).get(0).body);
    }
}
