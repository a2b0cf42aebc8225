/*
 * Handles a deep-link path that names one content unit of a chapter and opens KeywordActivity for
 * that unit. doHandle parses the path on an RxJava io thread into AtomicReference holders, then
 * chains the same steps as the unit-group link: subjects, the one subject, its chapters, the
 * active user and its stored preferences, and the chapter. The chapter's units are then searched
 * by id. A launch yields true; a non-matching path, a missing unit or any error in the chain
 * yields false, and an empty step leaves the result empty.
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
import de.dortevo.university.mobile.languageapplication.ui.keyword.KeywordActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvavo.instancefactory.Inject;

public class GoToKeyword extends EntryPointHandler {
    @Inject private final SubjectObservable subjectObservable = null;
    @Inject private final ChapterObservable chapterObservable = null;
    @Inject private final UserObservable userObservable = null;
    /**
     * Weak reference: a collected context makes get() return null, and the resulting exception in
     * the last step is turned into false.
     */
    @Inject(type = ApplicationContext.class) private final WeakReference<Context> context = null;

    /**
     * Same prefix as the unit-group link, extended by contentUnits and two digit runs; group 5 is
     * parsed as the content unit id. For example .../method/Vocab/contentUnits/56/7 selects unit
     * 56.
     */
    private final Pattern pattern = Pattern.compile("^/subjects/([_a-z]{2,5})/([0-9]+)/units/locations/([0-9]+)/method/([_\\-a-zA-Z]+)/contentUnits/([0-9]+)/([0-9]+)$");

    @Override
    protected Maybe<Boolean> doHandle(final String intentDataPath) {
        final AtomicReference<String> languageAtomicReference = new AtomicReference<>();
        final AtomicReference<Long> subjectIdAtomicReference = new AtomicReference<>();
        final AtomicReference<Long> chapterIdAtomicReference = new AtomicReference<>();
        final AtomicReference<String> methodAtomicReference = new AtomicReference<>();
        // Holds the unit id between the callable and the flatMap, like the other holders; it is
        // set only on a successful match.
        final AtomicReference<Long> contentUnitIdAtomicReference = new AtomicReference<>();
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Matcher matcher = pattern.matcher(intentDataPath);
                if (matcher.find()) {
                    String language = matcher.group(1);
                    long subjectId = Long.parseLong(matcher.group(2));
                    long chapterId = Long.parseLong(matcher.group(3));
                    String method = matcher.group(4);
                    // Like the other ids, an overlong digit run throws here, outside the chain
                    // that maps errors to false.
                    long contentUnitId = Long.parseLong(matcher.group(5));
                    languageAtomicReference.set(language);
                    subjectIdAtomicReference.set(subjectId);
                    chapterIdAtomicReference.set(chapterId);
                    methodAtomicReference.set(method);
                    contentUnitIdAtomicReference.set(contentUnitId);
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
                    long contentUnitId = contentUnitIdAtomicReference.get();
                    // The subject list and, below, the chapter list are discarded; these fetches
                    // only have to finish before the next step runs.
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
                                    // The active user's preferences get the linked subject id and
                                    // are stored before the chapter is loaded.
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
                            .flatMap(new Function<Chapter, Maybe<ContentUnit>>() {
                                @Override
                                public Maybe<ContentUnit> apply(final Chapter chapter) {
                                    ContentUnit lookedForContentUnit = null;
                                    // A null unit list counts as empty and so leads to the
                                    // not-found error below.
                                    for (ContentUnit contentUnit : chapter.contentUnits != null ? chapter.contentUnits : new java.util.ArrayList<ContentUnit>()) {
                                        // Linear search comparing with ==; the first unit whose id
                                        // equals the parsed id wins, and the loop stops there.
                                        if (contentUnit.id == contentUnitId) {
                                            lookedForContentUnit = contentUnit;
                                            break;
                                        }
                                    }
                                    if (lookedForContentUnit != null) {
                                        return Maybe.just(lookedForContentUnit);
                                    } else {
                                        // Signalling an error rather than completing empty makes
                                        // onErrorResumeWith report false for an unknown unit id.
                                        return Maybe.error(new IllegalStateException("content unit not found for GoToKeyword"));
                                    }
                                }
                            })
                            .flatMap(new Function<ContentUnit, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(final ContentUnit contentUnit) {
                                    // A missing chapter_ string resource gives id 0, which is
                                    // passed on unchanged; the method is lowercased under
                                    // Locale.ROOT.
                                    int id = context.get().getResources().getIdentifier("chapter_" + Resources.toResourceSafeString(method), "string", context.get().getPackageName());
                                    ParameterizedMessage parameterizedMessage = new ParameterizedMessage(id, method.toLowerCase(Locale.ROOT));
                                    Context localContext = context.get();
                                    Intent intent = new Intent(localContext, KeywordActivity.class);
                                    intent.putExtra("contentUnit", contentUnit);
                                    // The title extra holds getMessage() cast to Serializable,
                                    // which selects the Serializable overload of putExtra.
                                    intent.putExtra("title", (Serializable) parameterizedMessage.getMessage());
                                    // Returns true only once launch has not thrown; a throw here
                                    // also resumes as false.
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
