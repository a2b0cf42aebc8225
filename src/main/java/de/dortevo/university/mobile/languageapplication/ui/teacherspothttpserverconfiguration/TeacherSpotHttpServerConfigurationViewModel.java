/*
 * Backs the teacher screen that edits the spot HTTP server configuration, reporting progress
 * through the state subject with strings such as "loading", "ready", "complete" and "error".
 * initialize runs three fetches in order: it publishes sorted lists of the languages and the local
 * subjects, then keeps the server configuration in a field. checkConnection asks the assets source
 * to list the files under a redirect path and reports the outcome as a message and a state.
 * saveConfiguration writes the form values into the configuration that initialize kept and stores
 * it, so initialize must have delivered a configuration first. Every output is a PublishSubject,
 * so the view has to subscribe before calling a method or it misses the earlier emissions.
 */
package de.dortevo.university.mobile.languageapplication.ui.teacherspothttpserverconfiguration;

import android.annotation.SuppressLint;
import android.content.Context;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.AssetsRedirectPath;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.feature.Feature;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.language.LanguageObservable;
import de.dortevo.university.mobile.languageapplication.observable.spotconfiguration.SpotConfigurationObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.spot.option.SpotOption;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.jalvavo.instancefactory.Fi;

@SuppressLint ("CheckResult")
public class TeacherSpotHttpServerConfigurationViewModel extends BaseViewModel {
    // State values published by checkConnection so the view can match them; checkConnection always
    // follows either one with "ready".
    public final static String CHECK_CONNECTION_SUCCESS = "success";
    public final static String CHECK_CONNECTION_FAILED = "failed";

    private final SpotConfigurationObservable spotConfigurationObservable;
    private final LanguageObservable languageObservable;
    private final SubjectObservable subjectObservable;
    private final AssetsObservable assetsObservable;
    private final WeakReference<Context> context;
    // Holds the configuration received in initialize, either the stored one or the fallback; it
    // stays null until then, and saveConfiguration edits this same object in place before storing
    // it.
    private SpotServerConfiguration spotServerConfiguration;

    public final PublishSubject<String> state;
    public final PublishSubject<SpotServerConfiguration> configuration;
    public final PublishSubject<List<Language>> languages;
    public final PublishSubject<List<Subject>> subjects;

    public TeacherSpotHttpServerConfigurationViewModel(
            final AssetsObservable assetsObservable,
            final SpotConfigurationObservable spotConfigurationObservable,
            final LanguageObservable languageObservable,
            final SubjectObservable subjectObservable,
            final Context context
    ) {
        this.assetsObservable = assetsObservable;
        this.spotConfigurationObservable = spotConfigurationObservable;
        this.languageObservable = languageObservable;
        this.subjectObservable = subjectObservable;
        this.context = new WeakReference<>(context);

        this.state = PublishSubject.create();
        this.configuration = PublishSubject.create();
        this.languages = PublishSubject.create();
        this.subjects = PublishSubject.create();
    }

    // Resolves each dependency through Fi.get by class and passes the ApplicationContext instance
    // in as the Context.
    public TeacherSpotHttpServerConfigurationViewModel() {
        this(
                Fi.get(AssetsObservable.class),
                Fi.get(SpotConfigurationObservable.class),
                Fi.get(LanguageObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ApplicationContext.class)
        );
    }

    // A failure in any fetch skips the later ones, so languages or subjects may never be published
    // while the fallback configuration still arrives. If a fetch completes without a value, the
    // chain completes empty and neither consumer runs, so the state stays at "loading".
    public void initialize() {
        state.onNext("loading");

        this.subscription(
                languageObservable.fetchAll().flatMap(new Function<List<Language>, MaybeSource<List<Subject>>>() {
                    @Override
                    public MaybeSource<List<Subject>> apply(List<Language> _languages) {
                        // Builds a new Language from each entry's fields, so sorting and
                        // publishing act on a separate list rather than the one fetchAll returned.
                        List<Language> languages = new ArrayList<>();

                        for (Language language : _languages) {
                            languages.add(new Language(
                                    language.id,
                                    language.name,
                                    language.code,
                                    language.detailCode,
                                    language.transcription,
                                    language.updatedAt
                            ));
                        }

                        Collections.sort(languages, new Comparator<Language>() {
                            @Override
                            public int compare(Language o1, Language o2) {
                                // Compares the lower-cased transcriptions with Locale.ROOT, so the
                                // order is case-insensitive and independent of the device locale;
                                // e.g. "english" now sorts before "German", where a raw compare
                                // would put "German" first because 'G' is below 'e'.
                                return o1.transcription.toLowerCase(Locale.ROOT).compareTo(
                                        o2.transcription.toLowerCase(Locale.ROOT)
                                );
                            }
                        });

                        // Languages are published before the subject fetch starts, so the view
                        // gets them even if a later step fails.
                        TeacherSpotHttpServerConfigurationViewModel.this.languages.onNext(languages);

                        // The local subjects returned here feed the next flatMap.
                        return subjectObservable.fetchAllLocal();
                    }
                }).flatMap(new Function<List<Subject>, MaybeSource<SpotServerConfiguration>>() {
                    @Override
                    public MaybeSource<SpotServerConfiguration> apply(List<Subject> _subjects) {
                        List<Subject> subjects = new ArrayList<>();

                        for (Subject subject : _subjects) {
                            subjects.add(new Subject(
                                    subject.id,
                                    subject.index,
                                    subject.title,
                                    subject.language,
                                    subject.pathColor,
                                    subject.backgroundUrl,
                                    subject.remoteUpdatedAt,
                                    subject.remoteChildrenUpdatedAt,
                                    subject.updatedAt
                            ));
                        }

                        Collections.sort(subjects, new Comparator<Subject>() {
                            @Override
                            public int compare(Subject o1, Subject o2) {
                                // Sorts by the subjects' language field using its compareTo, then
                                // by index within one language; e.g. two subjects of the same
                                // language with index 3 and 1 come out as 1, 3.
                                int language = o1.language.compareTo(o2.language);

                                if (language != 0) {
                                    return language;
                                } else {
                                    return Integer.compare(o1.index, o2.index);
                                }
                            }
                        });

                        TeacherSpotHttpServerConfigurationViewModel.this.subjects.onNext(subjects);

                        // This is the last fetch; its configuration, or the fallback if any step
                        // errored, reaches the success consumer below.
                        return spotConfigurationObservable.fetchServer();
                    }
                }).onErrorResumeWith(Maybe.just(new SpotServerConfiguration(
                        // default configuration used when loading fails
                        "Classroom Server Roger",
                        Feature.keepUserSession.name(),
                        null
                ))).subscribe(
                        new Consumer<SpotServerConfiguration>() {
                            @Override
                            public void accept(SpotServerConfiguration _spotServerConfiguration) {
                                // Stored before it is published, so a save triggered by the
                                // configuration emission finds it in place.
                                TeacherSpotHttpServerConfigurationViewModel.this.spotServerConfiguration = _spotServerConfiguration;

                                TeacherSpotHttpServerConfigurationViewModel.this.configuration.onNext(
                                        TeacherSpotHttpServerConfigurationViewModel.this.spotServerConfiguration
                                );
                                // "ready" is signalled only after the configuration has been
                                // published.
                                TeacherSpotHttpServerConfigurationViewModel.this.state.onNext("ready");
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                TeacherSpotHttpServerConfigurationViewModel.this.state.onNext("error");
                            }
                        }
                )
        );
    }

    // Reports success when the listing delivers a list, even an empty one, and failure when the
    // listing errors or completes without a value.
    public void checkConnection(
            final AssetsRedirectPath assetsRedirectPath
    ) {
        this.state.onNext("loading");

        this.subscription(
                this.assetsObservable
                        .listAssets(assetsRedirectPath)
                        .doOnEvent(new BiConsumer<List<String>, Throwable>() {
                            @Override
                            public void accept(List<String> _assets, Throwable throwable) {
                                // doOnEvent runs on success, on error and on empty completion
                                // alike; only success supplies a non-null list, so this branch
                                // covers exactly a delivered listing.
                                if (_assets != null) {
                                    state.onNext(CHECK_CONNECTION_SUCCESS);
                                    messages.top.success.onNext(new ParameterizedMessage(
                                            R.string.teacher_spot_http_server_configuration_option_assets_redirect_path_valid
                                    ));
                                } else {
                                    state.onNext(CHECK_CONNECTION_FAILED);
                                    messages.top.error.onNext(new ParameterizedMessage(
                                            R.string.teacher_spot_http_server_configuration_option_assets_redirect_path_invalid
                                    ));
                                }

                                // Every outcome ends with "ready", after the success or failed
                                // value, so the view returns to its idle state.
                                state.onNext("ready");
                            }
                        })
                        .subscribe(
                                new Consumer<List<String>>() {
                                    @Override
                                    public void accept(List<String> _assets) {
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // Already reported by doOnEvent above.
                                    }
                                }
                        )
        );
    }

    // Builds the feature and option lists from the form values, then writes them and the name into
    // the configuration that initialize kept and stores it; the run ends in "complete" or "error".
    public void saveConfiguration(
            final String name,
            final boolean noAnonymousUsers,
            final boolean keepUserSession,
            final boolean noDownloads,
            final boolean flushLocalStorageEnabled,
            final String applicationLanguage,
            final String subject,
            final String assetsRedirectPath
    ) {
        this.state.onNext("loading");

        // Feature names are added in a fixed order (noAnonymousUsers, keepUserSession,
        // noDownloads), one for each flag that is true; e.g. with only keepUserSession and
        // noDownloads set, the list has two entries in that order.
        List<String> features = new ArrayList<>();

        if (noAnonymousUsers) {
            features.add(Feature.noAnonymousUsers.name());
        }

        if (keepUserSession) {
            features.add(Feature.keepUserSession.name());
        }

        if (noDownloads) {
            features.add(Feature.noDownloads.name());
        }

        // Each option is either a bare option name or name=value. String values that are null or
        // empty are left out: a subject of "" adds nothing, while a subject of "7" adds the
        // subject option's string form followed by "=7".
        List<String> options = new ArrayList<>();

        if (flushLocalStorageEnabled) {
            options.add(SpotOption.flushLocalStorage.name());
        }

        if (applicationLanguage != null && !applicationLanguage.isEmpty()) {
            options.add(String.format("%s=%s", SpotOption.applicationLanguage, applicationLanguage));
        }

        if (subject != null && !subject.isEmpty()) {
            options.add(String.format("%s=%s", SpotOption.subject, subject));
        }

        if (assetsRedirectPath != null && !assetsRedirectPath.isEmpty()) {
            options.add(String.format("%s=%s", SpotOption.assetsRedirectPath, assetsRedirectPath));
        }

        // This check runs only after the lists are built; with no configuration from initialize,
        // nothing is stored, a warning is shown and state goes to "error".
        if (this.spotServerConfiguration == null) {
            this.messages.top.warning.onNext(new ParameterizedMessage(
                    R.string.teacher_spot_http_server_configuration_save_error
            ));
            this.state.onNext("error");
            return;
        }

        // The shared object is edited in place, so these values stay in memory even if the store
        // below fails.
        this.spotServerConfiguration.name = name;
        // An empty list becomes null rather than an empty joined string, so having no features or
        // options is stored as null.
        this.spotServerConfiguration.features = features.isEmpty() ? null : de.dortevo.university.mobile.languageapplication.data.tools.Collections.joinStrings(features);
        this.spotServerConfiguration.options = options.isEmpty() ? null : de.dortevo.university.mobile.languageapplication.data.tools.Collections.joinStrings(options);

        // Captured for use in the anonymous consumers below, where this would refer to the
        // consumer itself.
        final TeacherSpotHttpServerConfigurationViewModel viewModel = this;

        // On success, the outcome is reported only through a message and "complete"; the
        // configuration returned by store is not kept.
        this.subscription(
                this.spotConfigurationObservable.store(this.spotServerConfiguration).subscribe(
                        new Consumer<SpotServerConfiguration>() {
                            @Override
                            public void accept(SpotServerConfiguration _spotServerConfiguration) {
                                viewModel.messages.top.success.onNext(new ParameterizedMessage(
                                        R.string.teacher_spot_http_server_configuration_save_success
                                ));
                                viewModel.state.onNext("complete");
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                viewModel.messages.top.error.onNext(new ParameterizedMessage(
                                        R.string.teacher_spot_http_server_configuration_save_error
                                ));
                                viewModel.state.onNext("error");
                            }
                        }
                )
        );
    }
}
