/*
 * Loads a content unit that has not been published and hands its slideshow id to the view, which
 * observes the public subjects for the results. initialize first fetches the active user, then
 * either reuses a unit handed in by the caller or fetches it remotely for that user. On success it
 * emits the slideshow id, the "navigate" and "ready" states and an analytics event. Because the
 * subjects are PublishSubjects, a view must subscribe before initialize runs or it misses those
 * events. retry and logException read the id and unit stored by the last load.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkit.unpublished;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Collections;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;

import org.jalvavo.instancefactory.Fi;

public class ConsumerKitUnPublishedViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final ContentUnitObservable contentUnitObservable;
    private final AnalyticsEventManager analyticsEventManager;
    private final CrashlyticsManager crashlyticsManager;

    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Long> unPublishedSlideshowId;

    private User user;
    /**
     * Set only by initialize(ContentUnit) and never cleared, so once set, every later load,
     * retries included, reuses it instead of fetching.
     */
    private ContentUnit passedContentUnit;
    /**
     * Holds the unit from the last successful load; logException reports "not set" while it is
     * null.
     */
    private ContentUnit contentUnit;
    private long contentUnitId;

    public ConsumerKitUnPublishedViewModel() {
        this(Fi.get(UserObservable.class), Fi.get(ContentUnitObservable.class),
                Fi.get(AnalyticsEventManager.class), Fi.get(CrashlyticsManager.class));
    }

    public ConsumerKitUnPublishedViewModel(final UserObservable userObservable, final ContentUnitObservable contentUnitObservable,
                                           final AnalyticsEventManager analyticsEventManager, final CrashlyticsManager crashlyticsManager) {
        super();

        this.userObservable = userObservable;
        this.contentUnitObservable = contentUnitObservable;
        this.analyticsEventManager = analyticsEventManager;
        this.crashlyticsManager = crashlyticsManager;

        state = PublishSubject.create();
        next = PublishSubject.create();
        unPublishedSlideshowId = PublishSubject.create();
    }

    public void initialize(final ContentUnit passedContentUnit) {
        // Storing the unit before delegating makes the chain below skip the remote fetch.
        this.passedContentUnit = passedContentUnit;

        initialize(passedContentUnit.id);
    }

    public void initialize(final long contentUnitId) {
        state.onNext("loading");

        this.contentUnitId = contentUnitId;

        // If no active user is found, or the remote fetch finds nothing, the chain completes empty
        // and neither callback runs, so the state stays at "loading".
        subscription(userObservable.fetchActive()
                .flatMap((Function<User, MaybeSource<ContentUnit>>) user -> {
                    this.user = user;

                    if (passedContentUnit != null) {
                        return Maybe.just(passedContentUnit);
                    } else {
                        // The result is cast to ContentUnit so both branches yield the same type
                        // for the next step.
                        return contentUnitObservable.fetchRemote(contentUnitId, this.user)
                                .map(contentUnitNoFilter -> (ContentUnit) contentUnitNoFilter);
                    }
                })
                .flatMap((Function<ContentUnit, MaybeSource<ContentUnit>>) contentUnit -> {
                    this.contentUnit = contentUnit;

                    return Maybe.just(contentUnit);
                })
                .subscribe(contentUnit -> {
                    // The slideshow id is emitted before "navigate", so a view that navigates on
                    // that state already has it.
                    unPublishedSlideshowId.onNext(contentUnit.slideshowId);

                    state.onNext("navigate");

                    analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.UnpublishedConsumerKitEvent(true));

                    state.onNext("ready");

                }, throwable -> {
                    // The map holds the error text under "message" and the retry button text under
                    // "label"; an error from any step of the chain, the user fetch included, ends
                    // here.
                    messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                        put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                        put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                    }});

                    state.onNext("error");
                }));
    }

    public void home() {
        next.onNext(MainActivity.class);

        state.onNext("cleanRedirect");
    }

    public void retry() {
        // Reloads with the id from the last initialize; a unit passed earlier is still held, so
        // the remote fetch is skipped again.
        initialize(contentUnitId);
    }

    public void logException(final Exception exception, final ArrayList<String> messages) {
        // Sends the exception to Crashlytics with the unit id, the zipped URL or "not set" before
        // a load has succeeded, the joined messages or "empty list" for null, and the exception's
        // simple class name.
        this.crashlyticsManager.logException(
                exception,
                "not published contentUnitId = " + contentUnitId,
                "zippedContentUrl = " + (contentUnit != null ? contentUnit.zippedContentUrl : "not set"),
                "messages = " + (messages != null ? Collections.joinStrings(messages) : "empty list"),
                "ConsumerKitViewModel " + exception.getClass().getSimpleName());
    }
}
