/*
 * Prepares a content unit for display in a web page and reports each step to the view through
 * PublishSubject streams. initialize runs one chain: the active user, whose access token is
 * published; that user's active subject; audio feedback for the subject's language; the content
 * unit, either passed in or fetched by id; its slideshow types; and finally analyzeContentUnit.
 * The content zip is then found or downloaded, unzipped and published as contentPath. A wrapper is
 * then unzipped, trying the latest version first and the bundled raw resource on failure, and
 * published as a file URL. The view answers with loadingComplete or loadingError, and cleanup
 * deletes whatever paths the fields still record.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumerkitwrapper;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.AudioFeedbackNormalized;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.AnalyticsManager;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.audiofeedback.AudioFeedbackComposerObservable;
import de.dortevo.university.mobile.languageapplication.observable.consuerkitwrapper.ConsumerKitWrapperObservable;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.SlideshowTypeObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.dictionary.DictionaryActivity;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class ConsumerKitWrapperViewModel extends BaseViewModel {

    /**
     * Held only weakly, so this view model does not keep the context from being garbage collected.
     */
    private final WeakReference<Context> context;
    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final ContentUnitObservable contentUnitObservable;
    private final ScoreObservable scoreObservable;
    private final SlideshowTypeObservable slideshowTypeObservable;
    private final AssetsObservable assetsObservable;
    private final ConsumerKitWrapperObservable consumerKitWrapperObservable;
    private final AudioFeedbackComposerObservable audioFeedbackComposerObservable;
    private final AnalyticsManager analyticsManager;

    /**
     * Filled in by the initialize chain as each step succeeds. The slideshow type fetch and
     * loadingComplete both read user, so both depend on the chain having got past the user step.
     */
    private User user;
    private Subject subject;
    /**
     * Kept so retry can rerun initialize with the same id.
     */
    private long contentUnitId;
    private ContentUnit contentUnit;
    /**
     * Set only by initialize(ContentUnit) and never cleared. After one call with a unit, every
     * later initialize or retry uses that unit instead of fetching by id.
     */
    private ContentUnit passedContentUnit;
    /**
     * Holds the directory the content zip was unzipped into. loadingError uses a non-null value to
     * tell an unzipped but unopenable asset from a failed download, and cleanup deletes it.
     */
    private String currentZippedContentUrl;
    /**
     * Absolute path of the bundled wrapper zip copied out of the raw resources; it is set only on
     * the fallback path.
     */
    private String currentZippedWrapperUrl;
    /**
     * Directory of the unzipped wrapper, from either the latest or the bundled wrapper.
     */
    private String currentZippedWrapperUnzippedUrl;

    /**
     * PublishSubjects hold no value, so a view that subscribes after an emission misses it.
     * Observers have to subscribe before initialize or the navigation methods run.
     */
    public final PublishSubject<Map<String, Serializable>> navigateParameters = PublishSubject.create();
    public final PublishSubject<String> state = PublishSubject.create();
    public final PublishSubject<String> url = PublishSubject.create();
    public final PublishSubject<String> contentPath = PublishSubject.create();
    public final PublishSubject<String> authToken = PublishSubject.create();
    public final PublishSubject<List<AudioFeedbackNormalized>> audioFeedbackNormalizedList = PublishSubject.create();
    public final PublishSubject<Long> slideshowId = PublishSubject.create();
    public final PublishSubject<String> slideshowType = PublishSubject.create();
    public final PublishSubject<Long> publishContentUnitId = PublishSubject.create();
    /**
     * dictionary and home emit next before state, and dictionary emits navigateParameters before
     * both.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next = PublishSubject.create();

    /**
     * Fills every dependency through Fi.get, one call per type, and passes ApplicationContext as
     * the context argument.
     */
    public ConsumerKitWrapperViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ContentUnitObservable.class),
                Fi.get(ScoreObservable.class),
                Fi.get(SlideshowTypeObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(ConsumerKitWrapperObservable.class),
                Fi.get(AudioFeedbackComposerObservable.class),
                Fi.get(AnalyticsManager.class),
                Fi.get(ApplicationContext.class)
        );
    }

    public ConsumerKitWrapperViewModel(
            final UserObservable userObservable,
            final SubjectObservable subjectObservable,
            final ContentUnitObservable contentUnitObservable,
            final ScoreObservable scoreObservable,
            final SlideshowTypeObservable slideshowTypeObservable,
            final AssetsObservable assetsObservable,
            final ConsumerKitWrapperObservable consumerKitWrapperObservable,
            final AudioFeedbackComposerObservable audioFeedbackComposerObservable,
            final AnalyticsManager analyticsManager,
            final Context context) {

        this.context = new WeakReference<>(context);
        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.contentUnitObservable = contentUnitObservable;
        this.scoreObservable = scoreObservable;
        this.slideshowTypeObservable = slideshowTypeObservable;
        this.assetsObservable = assetsObservable;
        this.consumerKitWrapperObservable = consumerKitWrapperObservable;
        this.audioFeedbackComposerObservable = audioFeedbackComposerObservable;
        this.analyticsManager = analyticsManager;

    }

    /**
     * Records the given unit so the chain uses it instead of fetching, then delegates with its id.
     * The argument must not be null, since its id is read directly.
     */
    public void initialize(final ContentUnit passedContentUnit) {
        this.passedContentUnit = passedContentUnit;

        initialize(passedContentUnit.id);
    }

    /**
     * Publishes loading and the id right away, then runs the chain, and each flatMap stores its
     * input in a field before a later step needs it. If any Maybe in the chain completes empty,
     * neither consumer runs and state stays at loading.
     */
    public void initialize(final long contentUnitId) {
        state.onNext("loading");

        this.contentUnitId = contentUnitId;
        publishContentUnitId.onNext(this.contentUnitId);

        subscription(
                userObservable
                        .fetchActive()
                        .flatMap(new Function<User, MaybeSource<Subject>>() {
                            @Override
                            public MaybeSource<Subject> apply(final User user) throws Exception {
                                // Stored because the slideshow type fetch further down needs the
                                // user but receives only the content unit.
                                ConsumerKitWrapperViewModel.this.user = user;

                                // The token is published before the subject is fetched, so the
                                // view gets it even if a later step fails.
                                authToken.onNext(user.accessToken);

                                return subjectObservable.fetchActiveFor(user);
                            }
                        })
                        .flatMap(new Function<Subject, MaybeSource<List<AudioFeedbackNormalized>>>() {
                            @Override
                            public MaybeSource<List<AudioFeedbackNormalized>> apply(final Subject subject) throws Exception {
                                ConsumerKitWrapperViewModel.this.subject = subject;

                                return audioFeedbackComposerObservable.fetch(subject.language);
                            }
                        })
                        .flatMap(new Function<List<AudioFeedbackNormalized>, MaybeSource<ContentUnit>>() {
                            @Override
                            public MaybeSource<ContentUnit> apply(
                                    final List<AudioFeedbackNormalized> allAudioFeedbackNormalizeds)
                                    throws Exception {
                                // Published mid-chain, as soon as it arrives, before the content
                                // unit is known.
                                audioFeedbackNormalizedList.onNext(allAudioFeedbackNormalizeds);

                                final Maybe<ContentUnit> maybeContentUnit;

                                // This reads the field, not a parameter, so a unit passed in an
                                // earlier call is still used here. The fetch by id passes null as
                                // its second argument.
                                if (passedContentUnit != null) {
                                    maybeContentUnit = Maybe.just(passedContentUnit);
                                } else {
                                    maybeContentUnit = contentUnitObservable.fetch(contentUnitId, null);
                                }

                                return maybeContentUnit;
                            }
                        })
                        .flatMap(new Function<ContentUnit, MaybeSource<List<SlideshowType>>>() {
                            @Override
                            public MaybeSource<List<SlideshowType>> apply(final ContentUnit contentUnit) throws Exception {
                                // Stored for analyzeContentUnit, which reads the zipped content
                                // URL from it.
                                ConsumerKitWrapperViewModel.this.contentUnit = contentUnit;

                                slideshowId.onNext(contentUnit.slideshowId);

                                // The fetch takes a list, which here holds only this unit's
                                // slideshow id.
                                final List<Long> newSlideshowId = Arrays.asList(contentUnit.slideshowId);

                                return slideshowTypeObservable.fetchAll(user, newSlideshowId);
                            }
                        })
                        .subscribe(new Consumer<List<SlideshowType>>() {
                            @Override
                            public void accept(final List<SlideshowType> slideshowTypeList) {
                                // Only an unambiguous result is published. With zero or several
                                // types nothing goes to slideshowType, but the analysis still goes
                                // on.
                                if (slideshowTypeList.size() == 1) {
                                    slideshowType.onNext(slideshowTypeList.get(0).type);
                                }

                                analyzeContentUnit();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable e) {
                                // A failure at any step of the chain gives the same
                                // download-failed message, paired with a retry label.
                                messages.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                    put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                    put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                                }});

                                state.onNext("error");
                            }
                        })
        );
    }

    /**
     * Passes hideClose to the dictionary screen, then asks for a plain redirect.
     */
    public void dictionary() {
        navigateParameters.onNext(new HashMap<String, Serializable>() {{
            this.put("hideClose", true);
        }});

        next.onNext(DictionaryActivity.class);
        state.onNext("redirect");
    }

    /**
     * Uses cleanRedirect rather than redirect, and sends no parameters.
     */
    public void home() {
        next.onNext(MainActivity.class);
        state.onNext("cleanRedirect");
    }

    /**
     * Reruns the whole chain with the stored id. If a unit was passed earlier, that unit is used
     * again.
     */
    public void retry() {
        initialize(contentUnitId);
    }

    /**
     * Deletes each recorded path at most once: every field is nulled after its delete starts, so a
     * second cleanup skips it. The deletes run asynchronously, and nulling the field does not wait
     * for them.
     */
    public void cleanup() {
        if (currentZippedContentUrl != null) {
            subscription(
                    assetsObservable.deleteRaw(new File(currentZippedContentUrl)).subscribe());
            currentZippedContentUrl = null;
        }

        if (currentZippedWrapperUrl != null) {
            subscription(assetsObservable.deleteRaw(new File(currentZippedWrapperUrl)).subscribe());
            currentZippedWrapperUrl = null;
        }

        if (currentZippedWrapperUnzippedUrl != null) {
            subscription(assetsObservable.deleteRaw(new File(currentZippedWrapperUnzippedUrl)).subscribe());
            currentZippedWrapperUnzippedUrl = null;
        }
    }

    /**
     * Picks the message by how far loading got. A non-null content path means the content was
     * unzipped, so the failure is in opening the offline asset and is shown as a plain error;
     * otherwise the download-failed message with a retry label is shown. Both cases end in state
     * error.
     */
    public void loadingError() {
        if (currentZippedContentUrl != null) {
            messages.error.onNext(new ParameterizedMessage(R.string.storyline_opening_offline_asset_failed));
        } else {
            messages.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                put("message", new ParameterizedMessage(R.string.storyline_downloading_assets_failed));
                put("label", new ParameterizedMessage(R.string.storyline_retry_download));
            }});
        }

        state.onNext("error");
    }

    /**
     * Marks the state ready, logs the consumer kit event with false, and records a visit for the
     * current unit and user. onErrorComplete turns a visit failure into plain completion, so it
     * never reaches an error handler.
     */
    public void loadingComplete() {
        state.onNext("ready");

        analyticsManager.logConsumerKit(false);

        subscription(
                contentUnitObservable
                        .visit(contentUnitId, user)
                        .onErrorComplete()
                        .subscribe());
    }

    /**
     * A null or empty zippedContentUrl goes straight to the error path. Otherwise the asset is
     * checked locally: when present it is unzipped, and when absent it is persisted first.
     * Example: a URL that is set but not yet stored gives assetExists false, then persistAsset,
     * then handleOfflineContentPresent on success.
     */
    private void analyzeContentUnit() {
        final String zippedContentUrl = contentUnit.zippedContentUrl;

        if (
                zippedContentUrl == null ||
                        zippedContentUrl.isEmpty()) {
            handleOfflineContentNotPresent();
        } else {
            subscription(assetsObservable.assetExists(zippedContentUrl)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(final Boolean fileExists) {
                            if (fileExists) {
                                handleOfflineContentPresent();
                            } else {
                                subscription(
                                        assetsObservable
                                                .persistAsset(zippedContentUrl)
                                                .doOnEvent(new BiConsumer<String, Throwable>() {
                                                    @Override
                                                    public void accept(final String zippedFileString,
                                                                       final Throwable throwable)
                                                            throws Exception {
                                                        if (
                                                                throwable != null ||
                                                                        zippedFileString == null) {

                                                            handleOfflineContentNotPresent();
                                                        } else {
                                                            handleOfflineContentPresent();
                                                        }
                                                    }
                                                })
                                                .subscribe(new Consumer<String>() {
                                                    @Override
                                                    public void accept(final String zippedFileString) {
                                                        // handled in doOnEvent
                                                    }
                                                }, new Consumer<Throwable>() {
                                                    @Override
                                                    public void accept(final Throwable e) {
                                                        // handled in doOnEvent
                                                    }
                                                }));
                            }
                        }
                    }, new Consumer<Throwable>() {
                        // Reached when the local existence check itself fails, as opposed to the
                        // asset simply being absent.
                        @Override
                        public void accept(final Throwable e) {
                            messages.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                            }});

                            state.onNext("error");
                        }
                    }));
        }
    }

    /**
     * Unzips the stored content and publishes the resulting directory before the wrapper starts,
     * so contentPath is always emitted before url.
     */
    private void handleOfflineContentPresent() {
        final String zippedContentUrl = contentUnit.zippedContentUrl;

        subscription(
                assetsObservable
                        .unzipAsset(zippedContentUrl)
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(final String unzippedPath) {
                                // loadingError and cleanup later rely on this recorded path.
                                currentZippedContentUrl = unzippedPath;

                                contentPath.onNext(unzippedPath);

                                prepareWrapper();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable e) {
                                messages.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                    put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
                                    put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                                }});

                                state.onNext("error");
                            }
                        }));
    }

    /**
     * Covers both a missing zipped content URL and a download that failed or came back empty.
     */
    private void handleOfflineContentNotPresent() {
        messages.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
            put("message", new ParameterizedMessage(R.string.consumer_kit_downloading_assets_failed));
            put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
        }});

        state.onNext("error");
    }

    /**
     * Does nothing but pass on to prepareLatestWrapper.
     */
    private void prepareWrapper() {
        prepareLatestWrapper();
    }

    /**
     * Gets the latest wrapper zip and unzips it. A failure in either step falls back to the
     * bundled wrapper instead of surfacing an error. If either step completes empty, neither
     * consumer runs and no url is published.
     */
    private void prepareLatestWrapper() {
        subscription(
                consumerKitWrapperObservable
                        .ensureLatestVersion()
                        .flatMap(new Function<String, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(final String zippedFileString) throws Exception {
                                return assetsObservable.unzipAsset(zippedFileString);
                            }
                        })
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(final String unzippedFileString) {
                                currentZippedWrapperUnzippedUrl = unzippedFileString;

                                // Points at the wrapper's index.html inside the unzipped
                                // directory.
                                url.onNext("file:///" + unzippedFileString + "/index.html");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable e) {
                                // fall back to the wrapper bundled with the app
                                prepareDefaultWrapper();
                            }
                        }));
    }

    /**
     * Last resort: copies the raw resource into files, records the copy's absolute path for
     * cleanup, and unzips it by file name with unzipAssetRaw. A failure here is the only wrapper
     * error the view sees.
     */
    private void prepareDefaultWrapper() {
        subscription(
                assetsObservable
                        .copyResourceRawToFiles(R.raw.consumer_kit_wrapper)
                        .flatMap(new Function<File, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(final File zippedFile) throws Exception {
                                currentZippedWrapperUrl = zippedFile.getAbsolutePath();

                                // strip the directory part, keeping only the file name
                                final String zippedFileName = zippedFile.getAbsolutePath().replaceAll(".*/([^/+])", "$1");

                                return assetsObservable.unzipAssetRaw(zippedFileName);
                            }
                        })
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(final String unzippedFileString) {
                                currentZippedWrapperUnzippedUrl = unzippedFileString;

                                url.onNext("file:///" + unzippedFileString + "/index.html");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable e) {
                                // Uses the opening-failed message rather than the download-failed
                                // one, still paired with a retry label.
                                messages.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                    put("message", new ParameterizedMessage(R.string.consumer_kit_opening_offline_asset_failed));
                                    put("label", new ParameterizedMessage(R.string.consumer_kit_retry_download));
                                }});

                                state.onNext("error");
                            }
                        }));
    }
}
