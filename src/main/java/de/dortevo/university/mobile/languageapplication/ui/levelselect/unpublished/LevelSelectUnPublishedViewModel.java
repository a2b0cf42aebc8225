/*
 * Loads one language's subjects for the active user and splits them into published and unpublished
 * lists for a level-selection screen. Progress goes out on state as "loading", "ready", "error" or
 * "redirect". initialize runs one reactive chain. It gets the active user, then the language,
 * either the one given or the language of the user's active subject. It then fetches the full
 * remote subject list, keeps that language, sorts by index and partitions by status. Earlier steps
 * write the user and subjectLanguage fields, and later steps of the same chain read them.
 * selectAllStatusSubject then announces the chosen subject and the next screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.levelselect.unpublished;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Subjects;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.main.unpublished.MainUnPublishedActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

/**
 * All outputs are PublishSubjects, which deliver only items emitted after an observer subscribes,
 * so views must subscribe before calling initialize or selectAllStatusSubject.
 */
public class LevelSelectUnPublishedViewModel extends BaseViewModel {
    public final PublishSubject<String> state;
    public final PublishSubject<Long> selectedAllStatusSubject;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    public final PublishSubject<List<Subject>> publishedSubjects;
    public final PublishSubject<List<SubjectNoFilter>> unPublishedSubjects;
    /**
     * Written by the chain in initialize and read by its language filter; holds the previous run's
     * value until then.
     */
    private String subjectLanguage;
    /**
     * Assigned in doOnEvent, so it is also overwritten with null when no active user is found or
     * the fetch fails.
     */
    private User user;

    public LevelSelectUnPublishedViewModel(
            final UserObservable userObservable,
            final SubjectObservable subjectObservable
    ) {
        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;

        state = PublishSubject.create();
        selectedAllStatusSubject = PublishSubject.create();
        next = PublishSubject.create();
        publishedSubjects = PublishSubject.create();
        unPublishedSubjects = PublishSubject.create();
    }

    public LevelSelectUnPublishedViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class)
        );
    }

    public void initialize(final String language) {
        // Emitted synchronously before the chain is even subscribed.
        state.onNext("loading");

        subscription(
                userObservable.fetchActive()
                        .doOnEvent(new BiConsumer<User, Throwable>() {
                            @Override
                            public void accept(
                                    final User fetchedUser,
                                    final Throwable throwable
                            ) {
                                // doOnEvent fires on success, empty completion and error alike;
                                // the remote fetch further down reads this field rather than a
                                // lambda argument.
                                user = fetchedUser;
                            }
                        })
                        .flatMap(new Function<User, MaybeSource<String>>() {
                            @Override
                            public MaybeSource<String> apply(
                                    final User user) {
                                // An explicit language always wins; null means fall back to the
                                // language of the user's active subject.
                                if (null != language) {
                                    return Maybe.just(language);
                                }

                                return getSelectedLanguageObservable(user);
                            }
                        })
                        .doOnSuccess(new Consumer<String>() {
                            @Override
                            public void accept(
                                    final String language
                            ) {
                                // Stored because the filter step below only receives the subject
                                // list, not the language.
                                subjectLanguage = language;
                            }
                        })
                        .flatMap(new Function<String, MaybeSource<List<SubjectNoFilter>>>() {
                            @Override
                            public MaybeSource<List<SubjectNoFilter>> apply(
                                    final String language
                            ) {
                                // The language argument is not used here: every subject for the
                                // stored user is fetched and the language filter happens
                                // afterwards.
                                return subjectObservable.fetchAllNoFilterRemote(user);
                            }
                        })
                        .defaultIfEmpty(new ArrayList<>())
                        .map(new Function<List<SubjectNoFilter>, List<SubjectNoFilter>>() {
                            @Override
                            public List<SubjectNoFilter> apply(
                                    final List<SubjectNoFilter> fetchedSubjects
                            ) {
                                // Because of defaultIfEmpty, an empty result at any earlier step
                                // ends up here as an empty list and becomes an error. That covers
                                // no active user, no active subject or no remote subjects, and the
                                // exception is routed to the error consumer. A non-empty fetch
                                // whose subjects all have another language is not caught here; it
                                // yields empty lists and still ends in "ready".
                                if (fetchedSubjects.isEmpty()) {
                                    throw new IllegalArgumentException("api call failed to fetch subjects");
                                }
                                final List<SubjectNoFilter> subjectObservables = new ArrayList<>();

                                for (final SubjectNoFilter e : fetchedSubjects) {
                                    // Example: with subjectLanguage "en" and fetched languages
                                    // "en", "fr", "en", only the two "en" subjects are kept, in
                                    // fetch order.
                                    if (e.language.equals(subjectLanguage)) {
                                        subjectObservables.add(e);
                                    }
                                }

                                return subjectObservables;
                            }
                        })
                        .map(new Function<List<SubjectNoFilter>, List<SubjectNoFilter>>() {
                            @Override
                            public List<SubjectNoFilter> apply(
                                    final List<SubjectNoFilter> subjectsNoFilter
                            ) {
                                // Sorts in place by ascending index, e.g. indices 3, 1, 2 become
                                // 1, 2, 3; Collections.sort is stable, so equal indices keep their
                                // filtered order.
                                Collections.sort(subjectsNoFilter, new Comparator<SubjectNoFilter>() {
                                    @Override
                                    public int compare(
                                            final SubjectNoFilter o1,
                                            final SubjectNoFilter o2
                                    ) {
                                        if (o1.index > o2.index) {
                                            return 1;
                                        } else if (o1.index < o2.index) {
                                            return -1;
                                        } else {
                                            return 0;
                                        }
                                    }
                                });
                                return subjectsNoFilter;
                            }
                        })
                        .subscribe(
                                new Consumer<List<SubjectNoFilter>>() {
                                    @Override
                                    public void accept(
                                            final List<SubjectNoFilter> list
                                    ) {
                                        final List<Subject> subjectList = new ArrayList<>();
                                        final List<SubjectNoFilter> subjectNoFilterList = new ArrayList<>();
                                        for (final SubjectNoFilter subjectNoFilter : list) {
                                            // A single pass, so both output lists stay in index
                                            // order; SubjectNoFilter entries can go into the
                                            // List<Subject> because they are added to it directly.
                                            if (Subjects.shallAcceptStatus(subjectNoFilter.status)) {
                                                subjectList.add(subjectNoFilter);
                                            } else {
                                                subjectNoFilterList.add(subjectNoFilter);
                                            }
                                        }
                                        // Both lists are emitted before "ready", so observers
                                        // reacting to the state change already have the data.
                                        publishedSubjects.onNext(subjectList);
                                        unPublishedSubjects.onNext(subjectNoFilterList);
                                        state.onNext("ready");
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(
                                            final Throwable throwable
                                    ) {
                                        // The message map carries one entry under the key
                                        // "message"; state switches to "error" only after the
                                        // message is pushed.
                                        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                                            put("message", new ParameterizedMessage(R.string.language_selection_subject_downloading_failed));
                                        }});
                                        state.onNext("error");
                                    }
                                }
                        )
        );
    }

    /**
     * Emits in a fixed order: the chosen subject id, then the activity class to open, then
     * "redirect".
     */
    public void selectAllStatusSubject(final long subjectId) {
        selectedAllStatusSubject.onNext(subjectId);
        next.onNext(MainUnPublishedActivity.class);
        state.onNext("redirect");
    }

    private MaybeSource<String> getSelectedLanguageObservable(
            final User user
    ) {
        // Completes empty when the user has no active subject, which the chain in initialize turns
        // into the "error" state.
        return subjectObservable
                .fetchActiveFor(user)
                .map(new Function<Subject, String>() {
                    @Override
                    public String apply(
                            final Subject subject
                    ) {
                        return subject.language;
                    }
                });
    }
}
