/*
 * Opens a storyline lesson from its chapter's lesson list as a student and checks where the page
 * loads from and what becomes of the xAPI statement it posts. No script runs here, so the first
 * test reads the statement out of the served HTML and calls the page's JavaScriptInterface bridge
 * itself; it then checks the local score, the queued record for the learning record store and,
 * after LrsProgressUploader runs, the score on the backend. The second builds a bridge with an
 * unreachable classroom client and expects preSend to keep the statement locally; the third stores
 * the lesson's zip and expects the page to load from a file.
 */
package de.dortevo.university.mobile.languageapplication.ui.storyline;

import android.content.Intent;
import android.webkit.WebView;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.LrsProgress;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.lrs.LrsProgressUploader;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.lrs.LrsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.virtualmoney.VirtualMoneyObservable;
import de.dortevo.university.mobile.languageapplication.spot.client.SpotClient;
import de.dortevo.university.mobile.languageapplication.ui.main.StudentTestCase;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvavo.instancefactory.Fi;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A storyline lesson (a web page with no slideshow) opened from its chapter's lesson list; its xAPI statement reaches the app through the page's request bridge and goes on to the learning record store. */
public class StorylineActivityTest extends StudentTestCase {

    /** Lesson 122 ("A short story" of chapter 12) as the lesson list opens it. */
    private Intent lesson() {
        chooseCourse(1);
        Intent opened = fromLessonList(12, "A short story");
        // The intent is checked to target StorylineActivity so every test starts the right screen
        // with it.
        assertEquals(StorylineActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    /** The screen's web view, once it has loaded the page. */
    private static WebView open(Intent lesson) {
        WebView web = start(StorylineActivity.class, lesson, 1).findViewById(R.id.web);
        // until returns whether its condition came true, so a page that never loads fails here
        // rather than with a null URL later.
        assertTrue(until(30, () -> shadowOf(web).getLastLoadedUrl() != null));
        return web;
    }

    @Test
    public void thePageOpensAndItsStatementIsScoredAndQueuedForTheLearningRecordStore() throws IOException {
        WebView web = open(lesson());
        ShadowWebView shadow = shadowOf(web);
        String page = shadow.getLastLoadedUrl();
        // Online, the page is served by the backend under its storylines path and ends in
        // story.html.
        assertTrue(page, page.startsWith(backend.getRootUrl() + "/storylines/") && page.endsWith("/story.html"));
        // The web view client is called by hand with the loaded URL; after it the screen has
        // loaded a javascript: URL, which the next assertion checks.
        shadow.getWebViewClient().onPageFinished(web, page);
        idle(1);
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));

        // what the page's Finish button hands to window.FakeXMLHttpRequest (no script runs here)
        Matcher sent = Pattern.compile("var statements = \"([^\"]+)\";\\s*var statement = (.+);")
                .matcher(new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8));
        // The pattern captures the quoted text after var statements as group 1 and the expression
        // after var statement up to its semicolon as group 2; for var statements = "u"; var
        // statement = {...}; they are u and {...}.
        assertTrue(sent.find());
        JavaScriptInterface bridge = (JavaScriptInterface) shadow.getJavascriptInterface("FakeXMLHttpRequest");
        String headers = "{\"Content-Type\":\"application/json\"}";
        // send and persist get the same method, headers, URL and body, as the page hands them to
        // the bridge.
        bridge.send("POST", headers, sent.group(1), sent.group(2));
        bridge.persist("POST", headers, sent.group(1), sent.group(2));

        // Scoring happens asynchronously, so the test waits for a positive local score for lesson
        // 122 before reading it.
        until(30, () -> await(Fi.get(ScoreObservable.class).fetchLocalScore(user, 122)).value > 0);
        Score score = await(Fi.get(ScoreObservable.class).fetchLocalScore(user, 122));
        assertEquals(1.0, score.value, 0.001);
        assertEquals(5, score.calculated);
        LrsProgress queued = await(Fi.get(LrsObservable.class).fetchAll()).get(0);
        // The queued record keeps the page's statements URL, with its lesson id and token
        // unchanged, and its body is exactly the statement group 2 captured.
        assertTrue(queued.url, queued.url.endsWith("/lrsproxy/lrs/data/xAPI/statements?lesson_id=122&token=unknown"));
        assertEquals(sent.group(2), queued.body);

        // Main's offline progress sync uploads it; the 401 for the page's placeholder token makes the uploader use the user's
        assertTrue(backend.scores().isEmpty());
        // The uploader is started by hand; before this the backend holds no score, as checked just
        // above.
        Fi.get(LrsProgressUploader.class).start();
        assertTrue(until(30, () -> !backend.scores().isEmpty()));
        // The stored score carries the signed-in user's id and the lesson's id.
        assertEquals(user.userId, backend.scores().get(0).userId);
        assertEquals(122, backend.scores().get(0).contentUnitId);
    }

    @Test
    public void aStatementThatTheClassroomServerDoesNotTakeIsKeptForTheLaterUpload() {
        // the student is in a classroom whose server (127.0.0.1:8192) does not answer
        SpotClient classroom = new SpotClient() {
            { doConnect("127.0.0.1"); }

            // An empty pingServer keeps this client from pinging the server that does not answer.
            @Override
            protected void pingServer() { }
        };
        // The bridge is built directly from the app's observables and this classroom client, with
        // no screen involved.
        JavaScriptInterface bridge = new JavaScriptInterface(Fi.get(UserObservable.class), Fi.get(ScoreObservable.class),
                Fi.get(LrsObservable.class), Fi.get(VirtualMoneyObservable.class), classroom);
        String statements = backend.getRootUrl() + "/lrsproxy/lrs/data/xAPI/statements?lesson_id=122&token=unknown";
        bridge.preSend("POST", "{\"Content-Type\":\"application/json\"}", statements, "{\"verb\":\"completed\"}");

        // preSend is expected to fall back to the local queue: the kept record names the user,
        // keeps the body as sent and has the statements URL in its headers.
        assertTrue(until(30, () -> !await(Fi.get(LrsObservable.class).fetchAll()).isEmpty()));
        LrsProgress kept = await(Fi.get(LrsObservable.class).fetchAll()).get(0);
        assertEquals(user.userId, kept.userId);
        assertEquals("{\"verb\":\"completed\"}", kept.body);
        assertTrue(kept.headers, kept.headers.contains(statements));
    }

    @Test
    public void aDownloadedStorylineOpensFromItsZipOnTheDevice() throws IOException {
        Intent lesson = lesson();
        // the lesson's zip, stored as a chapter download stores it
        await(Fi.get(AssetsObservable.class).persistAsset(((ContentUnit) lesson.getSerializableExtra("contentUnit")).zippedContentUrl));

        String page = shadowOf(open(lesson)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file:///") && page.endsWith("/story.html"));
        String html = new String(Files.readAllBytes(Paths.get(page.substring("file://".length()))), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<h2>A short story</h2>") && html.contains("lesson_id=122"));
    }
}
