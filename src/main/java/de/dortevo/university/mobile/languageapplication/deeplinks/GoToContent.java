/*
 * Handles a deep link to a single content unit. It recognises three path shapes and pulls out the
 * subject, chapter and content unit ids. It then walks the same subject, chapter-list and
 * preference steps as the chapter link, followed by loading the chapter and the content unit.
 * ContentManager picks the activity that shows that unit, and that activity is started with the
 * unit's id; with no activity the result is false. Parsing runs on the io scheduler, and per-call
 * atomic references carry the ids into the fetch chain.
 */
package de.dortevo.university.mobile.languageapplication.deeplinks;

import android.content.Context;
import android.content.Intent;

import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.entity.UserPreferences;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;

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

public class GoToContent extends EntryPointHandler {

    @Inject
    private final SubjectObservable subjectObservable = null;
    @Inject
    private final ChapterObservable chapterObservable = null;
    @Inject
    private final ContentUnitObservable contentUnitObservable = null;
    @Inject
    private final UserObservable userObservable = null;
    @Inject
    private final ContentManager contentManager = null;
    @Inject(type = ApplicationContext.class)
    private final WeakReference<Context> context = null;

    /**
     * Test content path, e.g. /subjects/en/12/units/locations/34/test/56/content gives subject 12,
     * chapter 34 and content unit 56. All three patterns are anchored and end differently, so a
     * path matches at most one of them, and none of them matches the shorter chapter path.
     */
    private final Pattern patternForTestExact = Pattern.compile("^/subjects/([_a-z]{2,5})/([0-9]+)/units/locations/([0-9]+)/test/([0-9]+)/content$");
    /**
     * Same test path with a trailing /isChapterTest segment; the ids come from the same groups as
     * in the exact form.
     */
    private final Pattern patternForTestLoose = Pattern.compile("^/subjects/([_a-z]{2,5})/([0-9]+)/units/locations/([0-9]+)/test/([0-9]+)/content/isChapterTest$");
    /**
     * Method path, e.g. .../locations/34/method/word-match/contentUnits/7/89/content; group 4 is
     * the method name made of letters, underscores and hyphens, and of the two trailing numbers
     * only the first, 7, becomes the content unit id.
     */
    private final Pattern patternForRest = Pattern.compile("^/subjects/([_a-z]{2,5})/([0-9]+)/units/locations/([0-9]+)/method/([_\\-a-zA-Z]+)/contentUnits/([0-9]+)/([0-9]+)/content$");

    @Override
    protected Maybe<Boolean> doHandle(final String intentDataPath) {
        // Created for each call, so concurrent links never share ids; the callable fills them and
        // the chain below reads them.
        AtomicReference<String> languageAtomicReference = new AtomicReference<>();
        AtomicReference<Long> subjectIdAtomicReference = new AtomicReference<>();
        AtomicReference<Long> chapterIdAtomicReference = new AtomicReference<>();
        AtomicReference<Long> contentUnitIdAtomicReference = new AtomicReference<>();

        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Patterns are tried in the order exact, loose, method; the first match fills the
                // references and returns true, and no match returns false.
                Matcher matcherExact = patternForTestExact.matcher(intentDataPath);
                if (matcherExact.find()) {
                    String language = matcherExact.group(1);
                    // A number too long for a long makes parseLong throw; that error ends the
                    // returned Maybe with an error, since the false fallback covers only the inner
                    // fetch chain.
                    long subjectId = Long.parseLong(matcherExact.group(2));
                    long chapterId = Long.parseLong(matcherExact.group(3));
                    long contentUnitId = Long.parseLong(matcherExact.group(4));

                    languageAtomicReference.set(language);
                    subjectIdAtomicReference.set(subjectId);
                    chapterIdAtomicReference.set(chapterId);
                    contentUnitIdAtomicReference.set(contentUnitId);

                    return true;
                } else {
                    Matcher matcher = patternForTestLoose.matcher(intentDataPath);

                    if (matcher.find()) {
                        String language = matcher.group(1);
                        long subjectId = Long.parseLong(matcher.group(2));
                        long chapterId = Long.parseLong(matcher.group(3));
                        long contentUnitId = Long.parseLong(matcher.group(4));

                        languageAtomicReference.set(language);
                        subjectIdAtomicReference.set(subjectId);
                        chapterIdAtomicReference.set(chapterId);
                        contentUnitIdAtomicReference.set(contentUnitId);

                        return true;
                    } else {
                        Matcher matcherRest = patternForRest.matcher(intentDataPath);
                        if (matcherRest.find()) {
                            String language = matcherRest.group(1);
                            long subjectId = Long.parseLong(matcherRest.group(2));
                            long chapterId = Long.parseLong(matcherRest.group(3));
                            // Group 4 holds the method name here, so the unit id comes from group
                            // 5 rather than group 4 as in the test forms.
                            long contentUnitId = Long.parseLong(matcherRest.group(5));

                            languageAtomicReference.set(language);
                            subjectIdAtomicReference.set(subjectId);
                            chapterIdAtomicReference.set(chapterId);
                            contentUnitIdAtomicReference.set(contentUnitId);

                            return true;
                        }
                        return false;
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
            @Override
            public MaybeSource<Boolean> apply(Boolean matches) {
                if (matches) {
                    long subjectId = subjectIdAtomicReference.get();
                    long chapterId = chapterIdAtomicReference.get();

                    // Each step begins only when the previous one emits. Any error in these steps
                    // becomes false, but a step that completes empty makes the whole result empty
                    // rather than false, which DeepLinksManager treats like false.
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
                                    // Stores the linked subject as the active user's chosen
                                    // subject before the chapter and the unit are loaded.
                                    user.preferences.subjectId = subjectId;
                                    return userObservable.storeUserPreferences(user.preferences);
                                }
                            })
                            .flatMap(new Function<UserPreferences, MaybeSource<Chapter>>() {
                                @Override
                                public MaybeSource<Chapter> apply(UserPreferences userPreferences) {
                                    return chapterObservable.fetch(chapterId);
                                }
                            })
                            .flatMap(new Function<Chapter, MaybeSource<ContentUnit>>() {
                                @Override
                                public MaybeSource<ContentUnit> apply(Chapter chapter) {
                                    // Reads the ids directly from the references; the unit is
                                    // looked up by its own id together with its chapter id.
                                    return contentUnitObservable.fetch(contentUnitIdAtomicReference.get(), chapterIdAtomicReference.get());
                                }
                            })
                            .flatMap(new Function<ContentUnit, MaybeSource<Boolean>>() {
                                @Override
                                public MaybeSource<Boolean> apply(ContentUnit contentUnit) {
                                    // When getContentActivity returns null, nothing is launched
                                    // and the result is false.
                                    Class activity = contentManager.getContentActivity(contentUnit);
                                    if (activity != null) {
                                        Context context = GoToContent.this.context.get();
                                        Intent intent = new Intent(context, activity);
                                        // The extra carries the id of the fetched unit, not the id
                                        // parsed from the path.
                                        intent.putExtra("contentUnitId", contentUnit.id);
                                        DeeplinkActivityLauncher.launch(context, intent);
                                        return Maybe.just(true);
                                    } else {
                                        return Maybe.just(false);
                                    }
                                }
                            })
                            .onErrorResumeWith(Maybe.just(false));
                }
                // No pattern matched, so the path is left to another handler.
                return Maybe.just(false);
            }
        });
    }
}
