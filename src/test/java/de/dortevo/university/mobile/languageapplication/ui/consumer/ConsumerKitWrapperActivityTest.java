package de.dortevo.university.mobile.languageapplication.ui.consumer;

import android.content.Intent;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.api.ApiTestCase;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.authentication.UserAuthenticationObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.subject.UserSubjectObservable;

import java.io.Serializable;

import org.jalvavo.instancefactory.Fi;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: a lesson played in the web player (the debug menu's "wrapper" mode); its result comes back through the page's bridge. */
public class ConsumerKitWrapperActivityTest extends ApiTestCase {
    private static final String ANSWERS = "{\"slideshowId\":1121,\"contentUnitId\":121,"
            + "\"startedAt\":\"2024-01-15T08:00:00Z\",\"finishedAt\":\"2024-01-15T08:01:00Z\",\"answers\":["
            + "{\"slideId\":1211,\"answeredAt\":\"2024-01-15T08:01:00Z\",\"score\":1.0,\"maxScore\":1.0,\"weight\":1.0,\"correct\":true}]}";

    @After
    public void nativeAgain() {
        Settings.debugModeConsumerKitMode = null;
    }

    @Test
    public void thePageLoadsTheLessonAndItsScoreIsStoredQueuedAndSent() throws Exception {
        User user = await(Fi.get(UserAuthenticationObservable.class).registerAnonymous());
        await(Fi.get(UserSubjectObservable.class).selectSubject(user, 1));
        ContentUnit unit = await(Fi.get(ChapterObservable.class).fetch(12)).contentUnits.get(0);
        Settings.debugModeConsumerKitMode = "wrapper";
        Class<?> next = Fi.get(ContentManager.class).getContentActivity(unit);
        assertEquals(ConsumerKitWrapperActivity.class, next);
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), next);
        intent.putExtra("contentUnit", unit);
        intent.putExtra("contentUnitId", (Serializable) unit.id);

        ConsumerKitWrapperActivity activity = start(ConsumerKitWrapperActivity.class, intent, 1);
        WebView web = activity.findViewById(R.id.web);
        ShadowWebView page = shadowOf(web);
        for (int i = 0; i < 100 && page.getLastLoadedUrl() == null; i++) idle(1);
        String url = page.getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///") && url.endsWith("/index.html"));

        // the page has loaded: the app hands it the lesson through the init script
        page.getWebViewClient().onPageFinished(web, url);
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(page.getLastLoadedUrl().contains(String.valueOf(unit.slideshowId)));

        // the page reports the finished lesson as window.JavaScriptInterface.handleScoreRequest(body)
        JavaScriptInterface bridge = (JavaScriptInterface) page.getJavascriptInterface("JavaScriptInterface");
        JSONObject result = new JSONObject(bridge.handleScoreRequest(ANSWERS));
        assertEquals(5, result.getInt("score"));

        for (int i = 0; i < 100 && backend.scores().isEmpty(); i++) idle(1);
        assertEquals(121, backend.scores().get(0).contentUnitId);
        assertEquals(5, await(Fi.get(ScoreObservable.class).fetchLocalScore(user, 121)).calculated);
        assertEquals(ANSWERS, await(Fi.get(LrsObservable.class).fetchAll()).get(0).body);
    }
}
