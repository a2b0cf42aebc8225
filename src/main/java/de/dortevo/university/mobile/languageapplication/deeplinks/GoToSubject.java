/*
 * Handles a deep-link path naming only a language and a subject: it stores that subject in the
 * active user's preferences and restarts MainActivity. doHandle parses the path on an RxJava io
 * thread, then sequences subjects, the one subject, the active user and the preferences store
 * before starting the activity. It emits true after the start, false on a non-matching path or an
 * error inside the chain, and completes empty when a fetch finds nothing.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks;

import android.content.Context;
import android.content.Intent;

import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.common.IntentParameters;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvavo.instancefactory.Inject;

public class GoToSubject extends EntryPointHandler {
    @Inject private final SubjectObservable subjectObservable = null;
    @Inject private final UserObservable userObservable = null;
    /**
     * Weak reference; if get() returns null, startActivity throws and the chain emits false.
     */
    @Inject(type = ApplicationContext.class) private final WeakReference<Context> context = null;

    /**
     * Matches only the bare subject path, e.g. /subjects/en/12 gives en and 12; any further
     * segment fails the $ anchor.
     */
    private final Pattern pattern = Pattern.compile("^/subjects/([_a-z]{2,5})/([0-9]+)$");

    @Override
    protected Maybe<Boolean> doHandle(final String intentDataPath) {
        final AtomicReference<String> languageAtomicReference = new AtomicReference<>();
        final AtomicReference<Long> subjectIdAtomicReference = new AtomicReference<>();
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Matcher matcher = pattern.matcher(intentDataPath);
                if (matcher.find()) {
                    String language = matcher.group(1);
                    // An id too large for a long throws here, before the error-to-false mapping
                    // applies.
                    long subjectId = Long.parseLong(matcher.group(2));
                    languageAtomicReference.set(language);
                    subjectIdAtomicReference.set(subjectId);
                    return true;
                } else {
                    return false;
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
            @Override
            public MaybeSource<Boolean> apply(final Boolean matches) {
                if (matches) {
                    long subjectId = subjectIdAtomicReference.get();
                    // The list from fetchAll is ignored; it only makes the single-subject fetch
                    // wait for it.
                    return subjectObservable
                            .fetchAll()
                            .flatMap(new Function<List<Subject>, MaybeSource<Subject>>() {
                                @Override
                                public MaybeSource<Subject> apply(final List<Subject> subjects) {
                                    return subjectObservable.fetch(subjectId);
                                }
                            })
                            .flatMap(new Function<Subject, MaybeSource<User>>() {
                                @Override
                                public MaybeSource<User> apply(final Subject subject) {
                                    return userObservable.fetchActive();
                                }
                            })
                            .flatMap(new Function<User, MaybeSource<UserPreferences>>() {
                                @Override
                                public MaybeSource<UserPreferences> apply(final User user) {
                                    // Writes the linked subject id into the active user's
                                    // preferences object and stores it; the activity starts only
                                    // after the store emits.
                                    user.preferences.subjectId = subjectId;
                                    return userObservable.storeUserPreferences(user.preferences);
                                }
                            })
                            .flatMap(new Function<UserPreferences, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final UserPreferences userPreferences) {
                                    Context localContext = context.get();
                                    Intent intent = new Intent(localContext, MainActivity.class);
                                    // Unlike the other links, the intent is started directly on
                                    // the context, with IntentParameters.CLEAR_BACK_STACK added.
                                    intent.addFlags(IntentParameters.CLEAR_BACK_STACK);
                                    localContext.startActivity(intent);
                                    return Maybe.just(true);
                                }
                            })
                            .onErrorResumeWith(Maybe.just(false));
                } else {
                    // A path that does not match yields false without any fetch.
                    return Maybe.just(false);
                }
            }
        });
    }
}
