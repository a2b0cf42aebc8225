/*
 * Lists downloadables of one type for the active user's active subject and sends the user on to a
 * document screen. initialize chains three Maybe lookups: active user, then that user's active
 * subject, then all downloadables in the subject's language. It keeps only entries whose type
 * equals the requested type, then publishes the list and a state string. view publishes redirect
 * parameters, then the target activity, then the "redirect" state.
 */
package de.dortevo.university.mobile.languageapplication.ui.downloadables;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Downloadable;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.observable.downloadable.DownloadableObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.document.DocumentActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class DownloadablesViewModel extends BaseViewModel {
    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final DownloadableObservable downloadableObservable;

    /**
     * State takes the values "loading", "ready", "error" and "redirect", pushed in that lifecycle
     * by initialize and view.
     */
    public final PublishSubject<String> state;
    /**
     * next and redirectParameters are both pushed before state turns "redirect", so an observer
     * that keeps their latest values has them when the state changes.
     */
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Map<String, Serializable>> redirectParameters;
    public final PublishSubject<List<Downloadable>> downloadables;

    public DownloadablesViewModel(
            UserObservable _userObservable,
            SubjectObservable _subjectObservable,
            DownloadableObservable _downloadableObservable) {
        super();

        userObservable = _userObservable;
        subjectObservable = _subjectObservable;
        downloadableObservable = _downloadableObservable;

        state = PublishSubject.create();
        next = PublishSubject.create();
        redirectParameters = PublishSubject.create();
        downloadables = PublishSubject.create();
    }

    public DownloadablesViewModel() {
        this(
                Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(DownloadableObservable.class)
        );
    }

    /**
     * Each step is a Maybe, so an empty user, subject or list ends the chain without calling
     * either consumer, and state stays "loading".
     */
    public void initialize(final String type) {
        state.onNext("loading");
        subscription(
                userObservable.fetchActive()
                        .flatMap(new Function<User, MaybeSource<Subject>>() {
                            @Override
                            public MaybeSource<Subject> apply(User user) {
                                return subjectObservable.fetchActiveFor(user);
                            }
                        })
                        .flatMap(new Function<Subject, MaybeSource<List<Downloadable>>>() {
                            @Override
                            public MaybeSource<List<Downloadable>> apply(Subject subject) {
                                // Downloadables are fetched per subject language, not per subject,
                                // so subjects sharing a language see the same list before
                                // filtering.
                                return downloadableObservable.fetchAll(subject.language);
                            }
                        })
                        .subscribe(new Consumer<List<Downloadable>>() {
                            @Override
                            public void accept(List<Downloadable> downloadablesList) {
                                List<Downloadable> filteredDownloadables = new ArrayList<>();
                                // Filtering is an exact, case-sensitive equals on type: with types
                                // pdf, video, pdf and type "pdf", two entries are kept.
                                for (Downloadable downloadable : downloadablesList) {
                                    if (downloadable.type.equals(type)) {
                                        filteredDownloadables.add(downloadable);
                                    }
                                }
                                // An empty filtered list counts as an error and shows the same
                                // message as a failed load, so the user gets no separate "nothing
                                // here" notice.
                                if (filteredDownloadables.size() > 0) {
                                    downloadables.onNext(filteredDownloadables);
                                    state.onNext("ready");
                                } else {
                                    messages.top.infoIndefinite.onNext(new ParameterizedMessage(
                                            R.string.downloadables_load_error));
                                    state.onNext("error");
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // Any failure in the three lookups ends here, with an indefinite
                                // top info message and the "error" state.
                                messages.top.infoIndefinite.onNext(new ParameterizedMessage(
                                        R.string.downloadables_load_error));
                                state.onNext("error");
                            }
                        })
        );
    }

    /**
     * The two keys, contentType and url, match the two arguments DocumentViewModel.initialize
     * takes. The content type is always "pdf" whatever the downloadable's type is.
     */
    public void view(final Downloadable downloadable) {
        redirectParameters.onNext(new HashMap<String, Serializable>() {
            {
                put("contentType", "pdf");
                put("url", downloadable.contentUrl);
            }
        });
        next.onNext(DocumentActivity.class);
        state.onNext("redirect");
    }
}
