package de.dortevo.university.mobile.languageapplication.ui.consumer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.ui.consumer.navigation.close.DefaultCloseStrategy;
import de.dortevo.university.mobile.languageapplication.ui.diploma.student.StudentDiplomasActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jalvavo.instancefactory.Fi;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A lesson played in the web player (the debug menu's "wrapper" mode); its result comes back through the page's bridge. */
public class ConsumerKitWrapperActivityTest extends StudentTestCase {
    /** What the page hands the bridge at the end: the first slide answered right, the second wrong. */
    private static final String RIGHT = "{\"slideId\":1211,\"score\":1.0,\"maxScore\":1.0,\"weight\":1.0,\"correct\":true}";
    private static final String ANSWERS = "{\"slideshowId\":1121,\"contentUnitId\":121,\"answers\":[" + RIGHT + ","
            + "{\"slideId\":1212,\"score\":0,\"maxScore\":1.0,\"weight\":1.0,\"correct\":false}]}";

    @Before
    public void webPlayer() {
        chooseCourse(1);
        Settings.debugModeConsumerKitMode = "wrapper";
    }

    @After
    public void nativeAgain() {
        Settings.debugModeConsumerKitMode = null;
    }

    @Test
    public void aLessonIsScoredOnceSharesItsScreenshotAndIsLeftByCloseAndByBack() throws Exception {
        ContentUnit unit = await(Fi.get(ChapterObservable.class).fetch(12)).contentUnits.get(0);
        // as the lessons of a method open it
        Intent intent = intent(ConsumerKitWrapperActivity.class).putExtra("contentUnit", unit).putExtra("contentUnitId", (Serializable) unit.id);

        // not done: Close just leaves
        ConsumerKitWrapperActivity left = start(ConsumerKitWrapperActivity.class, intent, 1);
        load(left);
        left.findViewById(R.id.headerClose).performClick();
        assertTrue(until(30, left::isFinishing));

        ConsumerKitWrapperActivity lesson = start(ConsumerKitWrapperActivity.class, intent, 1);
        JavaScriptInterface bridge = load(lesson);
        assertEquals(0.5, new JSONObject(bridge.handleScoreRequest(ANSWERS)).getDouble("scaledScore"), 0);
        assertTrue(until(30, () -> !backend.scores().isEmpty()));
        assertEquals(0.5, backend.scores().get(0).score, 0);
        assertEquals(0.5, await(Fi.get(ScoreObservable.class).fetchLocalScore(user, 121)).value, 0);

        // Main sends the progress still stored: the try was sent already, so nothing is left to send twice
        start(MainActivity.class, intent(MainActivity.class), 3);
        assertTrue(until(30, () -> await(Fi.get(LrsObservable.class).fetchAll()).isEmpty()));
        assertEquals(1, backend.scores().size());

        // the page's screenshot is shared as a file that the app's provider serves
        bridge.handleScreenCapture("data:image/jpeg;base64,/9j/2wBDAAEBAQ==");
        assertTrue(until(30, () -> shadowOf(lesson).peekNextStartedActivity() != null));
        Uri shot = shadowOf(lesson).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(lesson.getContentResolver().openInputStream(shot));

        // done, and the chapter's storyline follows: Back answers the feedback question, closes the offer of the next lesson, then leaves
        back(lesson);
        assertTrue(until(30, () -> lesson.getSupportFragmentManager().findFragmentByTag("ActivityAutoPlayFragmentTag") == null));
        assertFalse(lesson.isFinishing());
        lesson.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(until(30, lesson::isFinishing));
        assertNull(shadowOf(lesson).peekNextStartedActivity());
    }

    @Test
    public void aPassedLevelTestEndsOnTheDiplomaList() {
        Activity main = start(MainActivity.class, intent(MainActivity.class), 3);
        main.findViewById(R.id.buttonTest).performClick();
        assertTrue(until(30, () -> shadowOf(main).peekNextStartedActivity() != null));
        Intent opened = opened(main);
        assertTrue(opened.getBooleanExtra("isLevelTest", false));

        ConsumerKitWrapperActivity test = start(ConsumerKitWrapperActivity.class, opened, 1);
        load(test).handleScoreRequest("{\"contentUnitId\":191,\"answers\":[" + RIGHT + "]}");
        assertTrue(until(30, () -> test.findViewById(R.id.continueButton).isShown()));
        back(test);
        assertTrue(until(30, test::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(test).getResultCode());

        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, shadowOf(test).getResultIntent());
        assertTrue(until(30, () -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(StudentDiplomasActivity.class.getName(), opened(main).getComponent().getClassName());
    }

    /** Back at a done lesson: the first answers its feedback question (none given), the next leaves. */
    private static void back(ConsumerKitWrapperActivity activity) {
        assertTrue(until(30, () -> activity.getSupportFragmentManager().findFragmentByTag("FeedbackFragment") != null));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(until(30, () -> activity.getSupportFragmentManager().findFragmentByTag("FeedbackFragment") == null));
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    /** The page loads (the app hands it the lesson through the init script); the bridge the page calls. */
    private static JavaScriptInterface load(ConsumerKitWrapperActivity activity) {
        WebView web = activity.findViewById(R.id.web);
        ShadowWebView page = shadowOf(web);
        assertTrue(until(30, () -> page.getLastLoadedUrl() != null));
        String url = page.getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///") && url.endsWith("/index.html"));
        page.getWebViewClient().onPageFinished(web, url);
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:"));
        JavaScriptInterface bridge = (JavaScriptInterface) page.getJavascriptInterface("JavaScriptInterface");
        bridge.handleLoadEnd();
        // the lesson's close and continue rules load beside the page: a result given before them would be dropped
        assertTrue(until(30, () -> !(closeStrategy(activity) instanceof DefaultCloseStrategy)));
        return bridge;
    }

    private static Object closeStrategy(ConsumerKitWrapperActivity activity) {
        try {
            Field field = ConsumerKitWrapperViewModel.class.getDeclaredField("consumerKitCloseStrategy");
            field.setAccessible(true);
            return field.get(activity.getViewModel());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
