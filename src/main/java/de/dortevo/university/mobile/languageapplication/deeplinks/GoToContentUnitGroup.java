/*
 * Handles a deep-link path naming a subject, a chapter and a method by opening
 * ContentUnitsGroupActivity with that chapter's units of the given method. doHandle parses the
 * path on an RxJava io thread and parks the captured values in AtomicReference holders. It then
 * runs a strictly sequential Maybe chain: subjects, the one subject, its chapters, the active
 * user, the stored preferences, the chapter, the filtered and sorted units, and finally the
 * intent. The result is true after a launch, false on a non-matching path or an error in the
 * chain, and empty when a step completes without a value.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks;

import android.content.Context;
import android.content.Intent;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.data.tools.Resources;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.content.ContentUnitsGroupActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvavo.instancefactory.Inject;

public class GoToContentUnitGroup extends EntryPointHandler {
    @Inject private final SubjectObservable subjectObservable = null;
    @Inject private final ChapterObservable chapterObservable = null;
    @Inject private final UserObservable userObservable = null;
    /**
     * Held weakly, so get() can return null; the final step calls get() three times, and a null
     * there throws, which the chain turns into false.
     */
    @Inject(type = ApplicationContext.class) private final WeakReference<Context> context = null;

    /**
     * Group 1 is two to five lowercase letters or underscores, groups 2 and 3 are unbounded digit
     * runs, group 4 allows letters, underscores and hyphens; with ^ and $ the whole path must
     * match. For example /subjects/en/12/units/locations/34/method/Vocab_Quiz gives en, 12, 34 and
     * Vocab_Quiz.
     */
    private final Pattern pattern = Pattern.compile("^/subjects/([_a-z]{2,5})/([0-9]+)/units/locations/([0-9]+)/method/([_\\-a-zA-Z]+)$");

    @Override
    protected Maybe<Boolean> doHandle(final String intentDataPath) {
        // Anonymous classes can only capture effectively final locals, so these holders carry the
        // parsed values from the callable to the flatMap below; they are filled and read only on
        // the matching branch.
        final AtomicReference<String> languageAtomicReference = new AtomicReference<>();
        final AtomicReference<Long> subjectIdAtomicReference = new AtomicReference<>();
        final AtomicReference<Long> chapterIdAtomicReference = new AtomicReference<>();
        final AtomicReference<String> methodAtomicReference = new AtomicReference<>();
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Matcher matcher = pattern.matcher(intentDataPath);
                if (matcher.find()) {
                    String language = matcher.group(1);
                    // A digit run too long for a long makes parseLong throw; this happens outside
                    // the inner chain, so onErrorResumeWith does not turn it into false and the
                    // error reaches the subscriber.
                    long subjectId = Long.parseLong(matcher.group(2));
                    long chapterId = Long.parseLong(matcher.group(3));
                    String method = matcher.group(4);
                    languageAtomicReference.set(language);
                    subjectIdAtomicReference.set(subjectId);
                    chapterIdAtomicReference.set(chapterId);
                    methodAtomicReference.set(method);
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
                    long chapterId = chapterIdAtomicReference.get();
                    String method = methodAtomicReference.get();
                    // The list emitted by fetchAll is ignored; this step only orders the single
                    // fetch after it. A step that completes empty ends the whole Maybe empty,
                    // since onErrorResumeWith replaces errors only.
                    return subjectObservable
                            .fetchAll()
                            .flatMap(new Function<List<Subject>, MaybeSource<Subject>>() {
                                @Override
                                public MaybeSource<Subject> apply(final List<Subject> subjects) {
                                    return subjectObservable.fetch(subjectId);
                                }
                            })
                            .flatMap(new Function<Subject, MaybeSource<List<Chapter>>>() {
                                @Override
                                public MaybeSource<List<Chapter>> apply(final Subject subject) {
                                    return chapterObservable.fetchAll(subjectId);
                                }
                            })
                            .flatMap(new Function<List<Chapter>, MaybeSource<User>>() {
                                @Override
                                public MaybeSource<User> apply(final List<Chapter> chapters) {
                                    return userObservable.fetchActive();
                                }
                            })
                            .flatMap(new Function<User, MaybeSource<UserPreferences>>() {
                                @Override
                                public MaybeSource<UserPreferences> apply(final User user) {
                                    // Sets subjectId on the active user's preferences object in
                                    // place, then stores it; the emitted preferences are not used
                                    // later.
                                    user.preferences.subjectId = subjectId;
                                    return userObservable.storeUserPreferences(user.preferences);
                                }
                            })
                            .flatMap(new Function<UserPreferences, MaybeSource<Chapter>>() {
                                @Override
                                public MaybeSource<Chapter> apply(final UserPreferences userPreferences) {
                                    return chapterObservable.fetch(chapterId);
                                }
                            })
                            .flatMap(new Function<Chapter, Maybe<List<ContentUnit>>>() {
                                @Override
                                public Maybe<List<ContentUnit>> apply(final Chapter chapter) {
                                    List<ContentUnit> contentUnits = new ArrayList<>();
                                    // A null contentUnits is treated as an empty list, giving an
                                    // empty result instead of an error.
                                    for (ContentUnit contentUnit : chapter.contentUnits != null ? chapter.contentUnits : new ArrayList<ContentUnit>()) {
                                        // String.equals is case-sensitive, so method vocab_quiz
                                        // does not select units whose method is Vocab_Quiz.
                                        if (contentUnit.method.equals(method)) {
                                            contentUnits.add(contentUnit);
                                        }
                                    }
                                    // Ascending by index; Collections.sort is stable, so equal
                                    // indices keep the chapter's order. Indices 3, 1, 2 come out
                                    // as 1, 2, 3.
                                    Collections.sort(contentUnits, new Comparator<ContentUnit>() {
                                        @Override
                                        public int compare(final ContentUnit o1, final ContentUnit o2) {
                                            if (o1.index > o2.index) {
                                                return 1;
                                            } else if (o1.index < o2.index) {
                                                return -1;
                                            } else {
                                                return 0;
                                            }
                                        }
                                    });
                                    // An empty list is still emitted, so the activity opens even
                                    // when no unit has the method.
                                    return Maybe.just(contentUnits);
                                }
                            })
                            .flatMap(new Function<List<ContentUnit>, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final List<ContentUnit> contentUnits) {
                                    // getIdentifier returns 0 when no string resource is named
                                    // chapter_ plus the resource-safe method; that id goes to
                                    // ParameterizedMessage as is. The method is lowercased under
                                    // Locale.ROOT, so the device locale does not change it.
                                    int id = context.get().getResources().getIdentifier("chapter_" + Resources.toResourceSafeString(method), "string", context.get().getPackageName());
                                    ParameterizedMessage parameterizedMessage = new ParameterizedMessage(id, method.toLowerCase(Locale.ROOT));
                                    Context localContext = context.get();
                                    Intent intent = new Intent(localContext, ContentUnitsGroupActivity.class);
                                    // The casts select the putExtra overload taking a
                                    // Serializable; ArrayList is Serializable.
                                    intent.putExtra("contentUnits", (Serializable) contentUnits);
                                    intent.putExtra("method", (Serializable) method);
                                    intent.putExtra("title", parameterizedMessage.toString());
                                    // True is emitted only after launch returns; an exception from
                                    // it or any earlier step becomes false through
                                    // onErrorResumeWith.
                                    DeeplinkActivityLauncher.launch(localContext, intent);
                                    return Maybe.just(true);
                                }
                            })
                            .onErrorResumeWith(Maybe.just(false));
                } else {
                    return Maybe.just(false);
                }
            }
        });
    }
}
