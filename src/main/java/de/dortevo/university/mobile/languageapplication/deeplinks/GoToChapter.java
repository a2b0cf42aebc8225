/*
 * Handles a deep link to a chapter. It parses the subject and chapter ids from the path, loads the
 * subjects, the linked subject and its chapters, and stores the linked subject as the active
 * user's chosen subject. It then opens ChapterActivity with the chapter id. Parsing runs on the io
 * scheduler, atomic references carry the parsed ids from the parsing callable into the later
 * steps, and each step starts only after the previous one emits.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks;

import android.content.Context;
import android.content.Intent;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.chapter.ChapterActivity;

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

public class GoToChapter extends EntryPointHandler {

    @Inject
    private final SubjectObservable subjectObservable = null;
    @Inject
    private final ChapterObservable chapterObservable = null;
    @Inject
    private final UserObservable userObservable = null;
    @Inject(type = ApplicationContext.class)
    private final WeakReference<Context> context = null;

    /**
     * Anchored at both ends, so longer content paths do not match here. Example:
     * /subjects/en/12/units/locations/34 gives language en, subject 12 and chapter 34; the
     * language part allows 2 to 5 lowercase letters or underscores.
     */
    private final Pattern pattern = Pattern.compile("^/subjects/([_a-z]{2,5})/([0-9]+)/units/locations/([0-9]+)$");

    @Override
    protected Maybe<Boolean> doHandle(final String intentDataPath) {
        // Created for each call, so concurrent links never share parsed values; the callable
        // writes them and the flatMap below reads them.
        AtomicReference<String> languageAtomicReference = new AtomicReference<>();
        AtomicReference<Long> subjectIdAtomicReference = new AtomicReference<>();
        AtomicReference<Long> chapterIdAtomicReference = new AtomicReference<>();

        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Matcher matcher = pattern.matcher(intentDataPath);
                if (matcher.find()) {
                    String language = matcher.group(1);
                    // A digit run too long for a long makes parseLong throw; that error leaves the
                    // callable as an error and is not turned into false, because the fallback
                    // covers only the inner fetch chain.
                    long subjectId = Long.parseLong(matcher.group(2));
                    long chapterId = Long.parseLong(matcher.group(3));

                    languageAtomicReference.set(language);
                    subjectIdAtomicReference.set(subjectId);
                    chapterIdAtomicReference.set(chapterId);

                    return true;
                }
                return false;
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
            @Override
            public MaybeSource<Boolean> apply(Boolean matches) {
                if (matches) {
                    long subjectId = subjectIdAtomicReference.get();
                    long chapterId = chapterIdAtomicReference.get();

                    // Each fetch here only gates the next step. If any step completes without a
                    // value, the whole result completes empty instead of emitting false, and
                    // DeepLinksManager skips it just as it skips false.
                    return subjectObservable
                            .fetchAll()
                            .flatMap(new Function<List<Subject>, MaybeSource<Subject>>() {
                                @Override
                                public MaybeSource<Subject> apply(List<Subject> subjects) {
                                    return subjectObservable.fetch(subjectId);
                                }
                            })
                            .flatMap(new Function<Subject, MaybeSource<List<Chapter>>>() {
                                @Override
                                public MaybeSource<List<Chapter>> apply(Subject subject) {
                                    return chapterObservable.fetchAll(subjectId);
                                }
                            })
                            .flatMap(new Function<List<Chapter>, MaybeSource<User>>() {
                                @Override
                                public MaybeSource<User> apply(List<Chapter> chapters) {
                                    return userObservable.fetchActive();
                                }
                            })
                            .flatMap(new Function<User, MaybeSource<UserPreferences>>() {
                                @Override
                                public MaybeSource<UserPreferences> apply(User user) {
                                    // Overwrites the chosen subject in the active user's
                                    // preferences with the linked one, and the launch waits until
                                    // that has been stored.
                                    user.preferences.subjectId = subjectId;
                                    return userObservable.storeUserPreferences(user.preferences);
                                }
                            })
                            .flatMap(new Function<UserPreferences, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(UserPreferences userPreferences) {
                                    // Any exception from this or an earlier step becomes false
                                    // through the error fallback at the end of the chain.
                                    Context context = GoToChapter.this.context.get();
                                    Intent intent = new Intent(context, ChapterActivity.class);
                                    intent.putExtra("chapterId", chapterId);
                                    DeeplinkActivityLauncher.launch(context, intent);
                                    return Maybe.just(true);
                                }
                            })
                            .onErrorResumeNext(e -> Maybe.just(false));

                }
                // Reached when the path did not match, so the link is left to another handler.
                return Maybe.just(false);
            }
        });
    }
}
