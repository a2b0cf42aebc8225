/*
 * initialize emits "loading", fetches the active user and then the content unit, queues a
 * lesson-start event and calls loadContent. loadContent checks whether the zipped asset exists; if
 * so it unzips it and publishes a file url, otherwise it publishes the online content url. The
 * view reports back through loadingComplete or loadingError, retry reruns initialize with the
 * stored id, and cleanup deletes the unpacked folder. Failures in fetching or unpacking all end in
 * downloadError.
 */
package de.dortevo.university.mobile.languageapplication.ui.storyline;

import androidx.appcompat.app.AppCompatActivity;

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.dictionary.DictionaryActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

/**
 * View model of the storyline screen. The view reacts to the strings published on state:
 * "loading", "ready", "error", "redirect" and "cleanRedirect". A downloaded storyline zip is
 * unpacked and opened from the device; otherwise the content url is opened online.
 */
public class StorylineViewModel extends BaseViewModel {
    public final PublishSubject<String> state;
    /**
     * dictionary and home emit the target here before the "redirect" or "cleanRedirect" state.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Map<String, Serializable>> navigateParameters;
    public final PublishSubject<String> url;

    private final UserObservable userObservable;
    private final ContentUnitObservable contentUnitObservable;
    private final AssetsObservable assetsObservable;
    private final AnalyticsEventManager analyticsEventManager;

    /**
     * Set when the active user arrives in initialize; loadingComplete passes it to visit.
     */
    private User user;
    /**
     * Once set by the ContentUnit overload, it stays set, so retry reuses this unit instead of
     * fetching by id.
     */
    private ContentUnit passedContentUnit;
    private ContentUnit contentUnit;
    private long contentUnitId;
    private boolean unpublished;
    /**
     * Local folder of the unpacked storyline; non-null only between an unzip and cleanup().
     */
    private String currentUnzippedContentUrl;

    public StorylineViewModel(final UserObservable userObservable,
                              final ContentUnitObservable contentUnitObservable,
                              final AssetsObservable assetsObservable,
                              final AnalyticsEventManager analyticsEventManager) {
        this.userObservable = userObservable;
        this.contentUnitObservable = contentUnitObservable;
        this.assetsObservable = assetsObservable;
        this.analyticsEventManager = analyticsEventManager;

        state = PublishSubject.create();
        next = PublishSubject.create();
        navigateParameters = PublishSubject.create();
        url = PublishSubject.create();
    }

    public StorylineViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(ContentUnitObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(AnalyticsEventManager.class)
        );
    }

    /**
     * Stored before delegating so that the flatMap below picks the passed unit.
     */
    public void initialize(final ContentUnit contentUnit, final boolean unpublished) {
        passedContentUnit = contentUnit;
        initialize(contentUnit.id, unpublished);
    }

    public void initialize(final long contentUnitId, final boolean unpublished) {
        // Emitted first on every call, retry included.
        state.onNext("loading");

        this.contentUnitId = contentUnitId;
        this.unpublished = unpublished;

        // The content unit is asked for only after the user is known; an error in either fetch
        // leads to downloadError.
        subscription(
                userObservable.fetchActive()
                        .flatMap(_user -> {
                            user = _user;
                            return passedContentUnit != null
                                    ? Maybe.just(passedContentUnit)
                                    : contentUnitObservable.fetch(contentUnitId, null);
                        })
                        .subscribe(_contentUnit -> {
                            contentUnit = _contentUnit;
                            // Queued on every successful load, so each retry queues another
                            // lesson-start event.
                            analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.LessonStartEvent(contentUnit.id));
                            loadContent();
                        }, throwable -> downloadError())
        );
    }

    /**
     * The storyline's start page is the last path segment of its content url, in the unpacked
     * folder when the zip is on the device.
     */
    private void loadContent() {
        final String zippedContentUrl = contentUnit.zippedContentUrl;
        // For example a content url "lessons/42/story.html" gives "story.html"; with no '/'
        // lastIndexOf is -1, so the whole url is kept.
        final String startPage = contentUnit.contentUrl.substring(contentUnit.contentUrl.lastIndexOf('/') + 1);

        // Without the asset an empty path is passed on, which the subscriber below treats as the
        // online case.
        subscription(
                assetsObservable.assetExists(zippedContentUrl)
                        .flatMap(exists -> exists ? assetsObservable.unzipAsset(zippedContentUrl) : Maybe.just(""))
                        .subscribe(unzippedPath -> {
                            if (unzippedPath.isEmpty()) {
                                url.onNext(contentUnit.contentUrl);
                            } else {
                                // Stored before the url is published so that a loadingError for
                                // this page is reported as an offline failure.
                                currentUnzippedContentUrl = unzippedPath;
                                url.onNext("file:///" + unzippedPath + "/" + startPage);
                            }
                        }, throwable -> downloadError())
        );
    }

    private void downloadError() {
        // The "message" and "label" keys are those read by OnScreenInformation's map overload of
        // errorWithAction.
        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
            put("message", new ParameterizedMessage(R.string.storyline_downloading_assets_failed));
            put("label", new ParameterizedMessage(R.string.storyline_retry_download));
        }});
        state.onNext("error");
    }

    /**
     * Called when the page has loaded. Also marks the unit as visited for the user.
     */
    public void loadingComplete() {
        // The state changes at once; the visit result and any error from it are ignored.
        state.onNext("ready");

        subscription(
                contentUnitObservable.visit(contentUnitId, user)
                        .subscribe(visited -> { }, throwable -> { })
        );
    }

    public void loadingError() {
        // A stored path means the offline copy failed to open, so a plain error is shown;
        // otherwise the download message with its retry label is used.
        if (currentUnzippedContentUrl != null) {
            messages.top.error.onNext(new ParameterizedMessage(R.string.storyline_opening_offline_asset_failed));
            state.onNext("error");
        } else {
            downloadError();
        }
    }

    public void retry() {
        // Reruns the whole flow with the stored id and flag, including the "loading" state and a
        // new lesson-start event.
        initialize(contentUnitId, unpublished);
    }

    public void dictionary() {
        // The order is parameters, then target, then state, so both are published before
        // "redirect".
        navigateParameters.onNext(new HashMap<String, Serializable>() {{
            put("hideClose", true);
        }});
        next.onNext(DictionaryActivity.class);
        state.onNext("redirect");
    }

    public void home() {
        next.onNext(MainActivity.class);
        state.onNext("cleanRedirect");
    }

    public void logDropEvent() {
        // Uses the stored id, so the event can be queued even before the unit itself has loaded.
        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.LessonDropEvent(contentUnitId));
    }

    public void logLessonComplete(final SlideshowScoreResult slideshowScoreResult) {
        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.LessonCompleteEvent(contentUnitId, slideshowScoreResult, 1));
    }

    /**
     * Deletes the unpacked storyline; the path is cleared at once, so a second call does nothing.
     */
    public void cleanup() {
        if (currentUnzippedContentUrl != null) {
            // The deletion result and any error are ignored.
            subscription(
                    assetsObservable.deleteRaw(new File(currentUnzippedContentUrl))
                            .subscribe(deleted -> { }, throwable -> { })
            );
            currentUnzippedContentUrl = null;
        }
    }
}
