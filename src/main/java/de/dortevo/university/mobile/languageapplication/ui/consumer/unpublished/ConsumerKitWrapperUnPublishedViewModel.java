/*
 * Loads an unpublished content unit and prepares a local web wrapper to show it in. initialize
 * runs one RxJava Maybe chain: active user, then the subject fetched by id, then the keyboard for
 * the subject's language, then the audio feedback list, then the content unit; each result is
 * pushed to its own PublishSubject for the view. finalizeLoad then fetches the slideshow type and
 * hands off to prepareLatestWrapper. That step unzips a library wrapper, or falls back to the
 * bundled raw wrapper, and emits the index.html file URL on url. The fields user, subject,
 * contentUnit and the two wrapper paths are written by these callbacks and read by later steps,
 * cleanup and retry.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.unpublished;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.Settings;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.Keyboard;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.DeviceResolution;
import de.dortevo.university.mobile.languageapplication.management.EnvironmentManager;
import de.dortevo.university.mobile.languageapplication.management.analytics.AnalyticsEventManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.audiofeedback.AudioFeedbackComposerObservable;
import de.dortevo.university.mobile.languageapplication.observable.consumerkitwrapper.ConsumerKitWrapperLibraryObservable;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.keyboards.KeyboardsObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.SlideshowTypeObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.dictionary.DictionaryActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

/**
 * All outputs are PublishSubjects, so a subscriber only receives values emitted after it
 * subscribes; the view has to subscribe before calling initialize or it misses values such as
 * authToken and language.
 */
public class ConsumerKitWrapperUnPublishedViewModel extends BaseViewModel {

    /**
     * Carries string codes: "loading" when a load starts, "ready" from loadingComplete, "error"
     * from any failed step, and "redirect" or "cleanRedirect" from the navigation methods.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Boolean> editorMode;
    /**
     * Target activity class for navigation; dictionary emits navigateParameters before this so the
     * parameters are already available when the navigation fires.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Map<String, Serializable>> navigateParameters;
    public final PublishSubject<String> url;
    public final PublishSubject<String> contentPath;
    public final PublishSubject<String> authToken;
    public final PublishSubject<List<AudioFeedbackNormalized>> audioFeedbackNormalizedList;
    public final PublishSubject<Long> slideshowId;
    public final PublishSubject<String> slideshowType;
    public final PublishSubject<String> language;
    public final PublishSubject<Long> publishContentUnitId;
    public final PublishSubject<Keyboard> keyboard;

    /**
     * Held weakly; only isLowResolution dereferences it.
     */
    private final WeakReference<Context> context;
    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final ContentUnitObservable contentUnitObservable;
    private final ScoreObservable scoreObservable;
    private final SlideshowTypeObservable slideshowTypeObservable;
    private final AssetsObservable assetsObservable;
    private final ConsumerKitWrapperLibraryObservable consumerKitWrapperLibraryObservable;
    private final AudioFeedbackComposerObservable audioFeedbackComposerObservable;
    private final KeyboardsObservable keyboardsObservable;
    private final AnalyticsEventManager analyticsEventManager;
    private final EnvironmentManager environmentManager;
    private final DeviceResolution deviceResolution;

    /**
     * Set only by the ContentUnit overload of initialize; while non-null the chain uses it instead
     * of fetching remotely. It is never reset, so retry also reuses it.
     */
    private ContentUnit passedContentUnit;
    private long contentUnitId;
    private long unPublishedSubjectId;
    private User user;
    private Subject subject;
    private ContentUnit contentUnit;
    /**
     * Set only on the bundled-wrapper path (the copied zip), while the unzipped directory path
     * below is set on both paths; cleanup deletes whichever are non-null.
     */
    private String currentZippedWrapperUrl;
    private String currentZippedWrapperUnzippedUrl;

    /**
     * Creates every subject but starts no work; loading begins only with initialize.
     */
    public ConsumerKitWrapperUnPublishedViewModel(final UserObservable userObservable, final SubjectObservable subjectObservable, final ContentUnitObservable contentUnitObservable, final ScoreObservable scoreObservable, final SlideshowTypeObservable slideshowTypeObservable, final AssetsObservable assetsObservable, final ConsumerKitWrapperLibraryObservable consumerKitWrapperLibraryObservable, final AudioFeedbackComposerObservable audioFeedbackComposerObservable, final AnalyticsEventManager analyticsEventManager, final EnvironmentManager environmentManager, final KeyboardsObservable keyboardsObservable, final DeviceResolution deviceResolution, final Context context) {
        super();
        this.context = new WeakReference<>(context);
        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.contentUnitObservable = contentUnitObservable;
        this.scoreObservable = scoreObservable;
        this.slideshowTypeObservable = slideshowTypeObservable;
        this.assetsObservable = assetsObservable;
        this.consumerKitWrapperLibraryObservable = consumerKitWrapperLibraryObservable;
        this.audioFeedbackComposerObservable = audioFeedbackComposerObservable;
        this.keyboardsObservable = keyboardsObservable;
        this.analyticsEventManager = analyticsEventManager;
        this.environmentManager = environmentManager;
        this.deviceResolution = deviceResolution;

        state = PublishSubject.create();
        editorMode = PublishSubject.create();
        next = PublishSubject.create();
        navigateParameters = PublishSubject.create();
        url = PublishSubject.create();
        contentPath = PublishSubject.create();
        authToken = PublishSubject.create();
        audioFeedbackNormalizedList = PublishSubject.create();
        slideshowId = PublishSubject.create();
        slideshowType = PublishSubject.create();
        language = PublishSubject.create();
        publishContentUnitId = PublishSubject.create();
        keyboard = PublishSubject.create();
    }
    /**
     * Resolves each dependency through Fi.get, passing the ApplicationContext instance as the
     * Context.
     */
    public ConsumerKitWrapperUnPublishedViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ContentUnitObservable.class),
                Fi.get(ScoreObservable.class),
                Fi.get(SlideshowTypeObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(ConsumerKitWrapperLibraryObservable.class),
                Fi.get(AudioFeedbackComposerObservable.class),
                Fi.get(AnalyticsEventManager.class),
                Fi.get(EnvironmentManager.class),
                Fi.get(KeyboardsObservable.class),
                Fi.get(DeviceResolution.class),
                Fi.get(ApplicationContext.class)
        );
    }

    /**
     * Keeps the given unit so the chain skips the remote content fetch, then delegates using its
     * id.
     */
    public void initialize(final ContentUnit contentUnit, final Long unPublishedSubjectId) {
        passedContentUnit = contentUnit;
        initialize(contentUnit.id, unPublishedSubjectId);
    }
    /**
     * unPublishedSubjectId is boxed but is stored into a primitive long field, so passing null
     * throws NullPointerException at the assignment before any fetch starts.
     */
    public void initialize(final long contentUnitId, final Long unPublishedSubjectId) {
        state.onNext("loading");

        ConsumerKitWrapperUnPublishedViewModel.this.contentUnitId = contentUnitId;
        ConsumerKitWrapperUnPublishedViewModel.this.unPublishedSubjectId = unPublishedSubjectId;

        // Emitted before any loading, so the view has the id even when the chain later fails.
        publishContentUnitId.onNext(contentUnitId);

        editorMode.onNext(environmentManager.getConsumerKitEditorMode());

        // Maybe semantics apply: if any step completes empty, every later step is skipped and
        // neither consumer runs, so neither finalizeLoad nor the error message fires and state
        // stays at "loading".
        subscription(
                userObservable.fetchActive().flatMap(new Function<User, MaybeSource<SubjectNoFilter>>() {
                    @Override
                    public MaybeSource<SubjectNoFilter> apply(final User _user) {
                        // Stored for the later remote calls that need it: content fetch, slideshow
                        // types, wrapper library and visit.
                        user = _user;
                        authToken.onNext(_user.accessToken);
                        return subjectObservable.fetchNoFilterRemote(unPublishedSubjectId, user);
                    }
                }).flatMap(new Function<SubjectNoFilter, MaybeSource<Keyboard>>() {
                    @Override
                    public MaybeSource<Keyboard> apply(final SubjectNoFilter _subject) {
                        subject = _subject;
                        language.onNext(_subject.language);
                        return keyboardsObservable.fetchByLanguage(_subject.language);
                    }
                }).flatMap(new Function<Keyboard, MaybeSource<List<AudioFeedbackNormalized>>>() {
                    @Override
                    public MaybeSource<List<AudioFeedbackNormalized>> apply(final Keyboard _keyboard) {
                        keyboard.onNext(_keyboard);
                        // A failed audio feedback fetch becomes an empty list, so missing feedback
                        // never blocks the lesson from loading.
                        return audioFeedbackComposerObservable.fetch(_keyboard.language).onErrorResumeNext(new Function<Throwable, MaybeSource<List<AudioFeedbackNormalized>>>() {
                            @Override
                            public MaybeSource<List<AudioFeedbackNormalized>> apply(final Throwable throwable) throws Throwable {
                                return Maybe.just(new ArrayList<AudioFeedbackNormalized>());
                            }
                        });
                    }
                }).flatMap(new Function<List<AudioFeedbackNormalized>, MaybeSource<ContentUnit>>() {
                    @Override
                    public MaybeSource<ContentUnit> apply(final List<AudioFeedbackNormalized> _audioFeedbackNormalizedList) {
                        audioFeedbackNormalizedList.onNext(_audioFeedbackNormalizedList);
                        if (passedContentUnit != null) {
                            return Maybe.just(passedContentUnit);
                        } else {
                            // The fetched ContentUnitNoFilter is returned unchanged as a
                            // ContentUnit, which relies on it being a subtype.
                            return contentUnitObservable.fetchRemote(contentUnitId, user).map(new Function<ContentUnitNoFilter, ContentUnit>() {
                                @Override
                                public ContentUnit apply(final ContentUnitNoFilter contentUnitNoFilter) {
                                    return contentUnitNoFilter;
                                }
                            });
                        }
                    }
                }).flatMap(new Function<ContentUnit, MaybeSource<ContentUnit>>() {
                    @Override
                    public MaybeSource<ContentUnit> apply(final ContentUnit _contentUnit) {
                        contentUnit = _contentUnit;

                        // Queued once per successful content resolution, so each retry that gets
                        // this far logs another lesson start.
                        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.LessonStartEvent(contentUnit.id));

                        return Maybe.just(_contentUnit);
                    }
                }).subscribe(new Consumer<ContentUnit>() {
                    @Override
                    public void accept(final ContentUnit _contentUnit) {
                        finalizeLoad();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                        // Any failure in the user, subject, keyboard or content steps lands here
                        // with the consumer kit retry message; the view can answer it by calling
                        // retry.
                        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>(){{
                            put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                            put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                        }});
                        state.onNext("error");
                    }
                })
        );
    }

    /**
     * Opens the dictionary with a hideClose flag and signals a plain "redirect".
     */
    public void dictionary() {
        navigateParameters.onNext(new HashMap<String, Serializable>(){{
            put("hideClose", true);
        }});
        next.onNext(DictionaryActivity.class);
        state.onNext("redirect");
    }

    /**
     * Unlike dictionary, emits no parameters and signals "cleanRedirect".
     */
    public void home() {
        next.onNext(MainActivity.class);
        state.onNext("cleanRedirect");
    }

    /**
     * Reruns the full chain from the ids saved by the last initialize; calling it before any
     * initialize would use id 0 for both.
     */
    public void retry() {
        initialize(contentUnitId, unPublishedSubjectId);
    }

    /**
     * Each field is nulled right after its delete is subscribed, not after the delete finishes, so
     * a second call does not issue the same delete again.
     */
    public void cleanup() {
        if (currentZippedWrapperUrl != null) {
            subscription(
                    assetsObservable.deleteRaw(new File(currentZippedWrapperUrl)).subscribe()
            );
            currentZippedWrapperUrl = null;
        }
        if (currentZippedWrapperUnzippedUrl != null) {
            subscription(
                    assetsObservable.deleteRaw(new File(currentZippedWrapperUnzippedUrl)).subscribe()
            );
            currentZippedWrapperUnzippedUrl = null;
        }
    }

    /**
     * Same error flow as the load chain but with the storyline message and label strings.
     */
    public void loadingError() {
        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>(){{
            put("message", new ParameterizedMessage(R.string.storyline_downloading_assets_failed));
            put("label", new ParameterizedMessage(R.string.storyline_retry_download));
        }});
        state.onNext("error");
    }

    /**
     * Marks the screen ready, queues the unpublished-kit analytics event with false, and records a
     * visit; onErrorComplete turns a failed visit call into plain completion so it never reaches
     * an error handler.
     */
    public void loadingComplete() {
        state.onNext("ready");

        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.UnpublishedConsumerKitEvent(false));

        subscription(
                contentUnitObservable.visit(contentUnitId, user).onErrorComplete().subscribe()
        );
    }

    /**
     * Uses the stored contentUnitId, which is 0 if initialize has not run.
     */
    public void logDropEvent() {
        analyticsEventManager.addToQueue(new AnalyticsEventManager.AnalyticEvent.LessonDropEvent(contentUnitId));
    }

    /**
     * True only when the display density is strictly below Settings.lowResolutionDpi; a density
     * equal to the threshold counts as not low.
     */
    public boolean isLowResolution() {
        return context.get().getResources().getDisplayMetrics().densityDpi < Settings.lowResolutionDpi;
    }

    /**
     * Fetches the types for this one slideshow id. The type is published only when exactly one
     * comes back; with zero or several results the load continues without it.
     */
    private void finalizeLoad() {
        // slideshowId is emitted before its type is looked up, so the view receives the id even if
        // the type fetch fails.
        ConsumerKitWrapperUnPublishedViewModel.this.slideshowId.onNext(contentUnit.slideshowId);
        subscription(
                slideshowTypeObservable.fetchAll(user, Arrays.asList(contentUnit.slideshowId)).subscribe(new Consumer<List<SlideshowType>>() {
                    @Override
                    public void accept(final List<SlideshowType> _slideshowTypes) {
                        if (_slideshowTypes.size() == 1) {
                            ConsumerKitWrapperUnPublishedViewModel.this.slideshowType.onNext(_slideshowTypes.get(0).type);
                        }

                        // Runs whether or not a type was published, but not when the fetch errors,
                        // because that path goes to the error consumer instead.
                        prepareWrapper();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>(){{
                            put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                            put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                        }});
                        state.onNext("error");
                    }
                })
        );
    }

    /**
     * Only delegates; the bundled wrapper is reached only as a fallback from
     * prepareLatestWrapper's error path.
     */
    private void prepareWrapper() {
        prepareLatestWrapper();
    }

    /**
     * Chooses the "experimental" or "production" library through
     * Settings.debugModeExperimentalConsumerKitMode, then unzips the asset name returned by
     * ensure. Any error in either step switches to the bundled wrapper rather than surfacing an
     * error.
     */
    private void prepareLatestWrapper() {
        subscription(
                consumerKitWrapperLibraryObservable
                        .ensure(Settings.debugModeExperimentalConsumerKitMode ? "experimental" : "production", user)
                        .flatMap(new Function<String, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(final String assetName) {
                                return assetsObservable.unzipAsset(assetName);
                            }
                        })
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(final String filePath) {
                                // Only the unzipped directory is remembered here; the library
                                // asset itself is not tracked for cleanup.
                                currentZippedWrapperUnzippedUrl = filePath;
                                url.onNext("file:///" + filePath + "/index.html");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                prepareDefaultWrapper();
                            }
                        })
        );
    }

    /**
     * Copies the bundled raw zip into the app's files, remembers the copy's path for cleanup,
     * unzips it, and emits the same kind of index.html URL. A failure here is final and shows the
     * retry error.
     */
    private void prepareDefaultWrapper() {
        subscription(
                assetsObservable
                        .copyResourceRawToFiles(R.raw.consumer_kit_wrapper)
                        .flatMap(new Function<File, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(final File file) {
                                // Recorded before unzipping so cleanup can delete the copied zip
                                // even if the unzip later fails.
                                currentZippedWrapperUrl = file.getAbsolutePath();
                                return assetsObservable.unzipAssetRaw(file.getAbsolutePath().replaceAll(".*/([^/+])", "$1"));
                            }
                        })
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(final String filePath) {
                                currentZippedWrapperUnzippedUrl = filePath;
                                url.onNext("file:///" + filePath + "/index.html");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                // No further fallback exists past this point, so the screen
                                // switches to "error" with the consumer kit retry prompt.
                                messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>(){{
                                    put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                    put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                                }});
                                state.onNext("error");
                            }
                        })
        );
    }

}
