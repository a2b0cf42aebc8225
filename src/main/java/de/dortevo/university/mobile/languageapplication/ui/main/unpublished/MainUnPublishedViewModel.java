/*
 * Loads one subject and its chapters for the active user and pushes each result to the screen
 * through public PublishSubjects, with the string stream state moving from "loading" to "ready",
 * "error", "cleanRedirect" or "navigate". initialize drives a single Rx chain: user, then subject,
 * then all chapters, which are split into unpublished and published, and the published ones are
 * grouped as learning path, test, audio book or refresh skill. When that chain succeeds it loads
 * the background and then the test and audio book icons, and only the icon step emits "ready".
 * select turns a chosen chapter into navigation targets, opening a test chapter's first test unit
 * directly when an activity exists for it. The chain keeps user, currentSubject and allChapters in
 * fields that the later steps and select read, and since PublishSubjects do not replay,
 * subscribers must attach before these calls emit.
 */
package de.dortevo.university.mobile.languageapplication.ui.main.unpublished;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.Chapter;
import de.dortevo.university.mobile.languageapplication.data.entity.ChapterNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.Language;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.SubjectNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Chapters;
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits;
import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.management.EnvironmentManager;
import de.dortevo.university.mobile.languageapplication.management.TeacherManager;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ChaptersUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SubjectsUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.chapter.unpublished.ChapterUnPublishedActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;
import de.dortevo.university.mobile.languageapplication.ui.subjectselect.SubjectSelectActivity;
import de.dortevo.university.mobile.qrcode.BitmapUtil;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

public class MainUnPublishedViewModel extends BaseViewModel {

    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final ChapterObservable chapterObservable;
    private final AssetsObservable assetsObservable;
    /**
     * Held through a WeakReference, so the view model alone does not keep the context from being
     * collected; every use reads it again through get().
     */
    private final WeakReference<Context> context;
    private final TeacherManager teacherManager;
    private final EnvironmentManager environmentManager;
    private final ContentManager contentManager;

    /**
     * Carries "loading", "error", "cleanRedirect", "navigate" and "ready" as emitted below; the UI
     * reacts to these strings, so a typo in one silently breaks that path.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    /**
     * nextChapterId, nextContentUnitId and next are always emitted together by select, with 0
     * marking the id that does not apply.
     */
    public final PublishSubject<Long> nextChapterId;
    public final PublishSubject<Long> nextContentUnitId;
    public final PublishSubject<Map<String, Serializable>> redirectParameters;
    public final PublishSubject<Subject> subject;
    public final PublishSubject<List<Chapter>> chapters;
    public final PublishSubject<Chapter> chapter;
    public final PublishSubject<List<ChapterNoFilter>> unPublishedChapters;
    public final PublishSubject<Chapter> test;
    public final PublishSubject<Chapter> audioBook;
    public final PublishSubject<List<Chapter>> refreshSkills;
    public final PublishSubject<Bitmap> background;
    public final PublishSubject<Map<Long, Bitmap>> icons;
    public final PublishSubject<Language> subjectLanguage;

    /**
     * Icon cache keyed by chapter id, filled only by populateIconsRemote; while it has any entry,
     * later calls reuse it instead of fetching again.
     */
    private final Map<Long, Bitmap> iconsMap;

    private User user;

    /**
     * Set once the subject arrives and read later for the chapter fetch and the background URL.
     */
    private SubjectNoFilter currentSubject;

    /**
     * Starts empty so that populateIconsRemote iterates nothing when no chapter list was ever
     * loaded; later holds every published chapter, including ones that match no group.
     */
    private List<Chapter> allChapters = new ArrayList<>();
    /**
     * The learning path chapters, sorted by index, as last emitted on chapters.
     */
    private List<Chapter> currentChapters;

    /**
     * Every PublishSubject is created here and never replaced, so a view can subscribe once, right
     * after construction.
     */
    public MainUnPublishedViewModel(final UserObservable userObservable,
                                    final SubjectObservable subjectObservable,
                                    final ChapterObservable chapterObservable,
                                    final AssetsObservable assetsObservable,
                                    final Context context,
                                    final TeacherManager teacherManager,
                                    final EnvironmentManager environmentManager,
                                    final ContentManager contentManager) {
        super();

        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.chapterObservable = chapterObservable;
        this.assetsObservable = assetsObservable;
        this.context = new WeakReference<>(context);
        this.teacherManager = teacherManager;
        this.environmentManager = environmentManager;
        this.contentManager = contentManager;

        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.nextChapterId = PublishSubject.create();
        this.nextContentUnitId = PublishSubject.create();
        this.redirectParameters = PublishSubject.create();
        this.subject = PublishSubject.create();
        this.chapters = PublishSubject.create();
        this.chapter = PublishSubject.create();
        this.unPublishedChapters = PublishSubject.create();
        this.test = PublishSubject.create();
        this.audioBook = PublishSubject.create();
        this.refreshSkills = PublishSubject.create();
        this.background = PublishSubject.create();
        this.icons = PublishSubject.create();
        this.subjectLanguage = PublishSubject.create();

        this.iconsMap = new HashMap<>();
    }

    /**
     * Delegates to the full constructor, passing an ApplicationContext as the Context argument.
     */
    public MainUnPublishedViewModel() {
        this(Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(ApplicationContext.class),
                Fi.get(TeacherManager.class),
                Fi.get(EnvironmentManager.class),
                Fi.get(ContentManager.class));
    }

    /**
     * Each call adds a new subscription and overwrites user, currentSubject, allChapters and
     * currentChapters; iconsMap is not cleared, so icons from an earlier run are reused.
     */
    public void initialize(final Long subjectId) {
        // Emitted synchronously before any fetch starts, so the view can show progress at once.
        state.onNext("loading");

        subscription(
                userObservable.fetchActive()
                .doOnEvent(new BiConsumer<User, Throwable>() {
                    @Override
                    public void accept(final User value, final Throwable throwable) {
                        // doOnEvent also fires with a null value when the user lookup completes
                        // empty or fails; user is then reset to null, which the error consumer
                        // uses to avoid a second message.
                        if (value == null) {
                            user = null;
                            messages.top.error.onNext(
                                    new ParameterizedMessage(R.string.main_error_no_active_user));
                            state.onNext("error");
                        } else {
                            user = value;
                        }
                    }
                })
                .flatMap(new Function<User, MaybeSource<SubjectNoFilter>>() {
                    // Skipped when no user arrived; the empty result then meets switchIfEmpty,
                    // which turns it into an IllegalArgumentException.
                    public MaybeSource<SubjectNoFilter> apply(final User value) {
                        return subjectObservable
                                .fetchNoFilterRemote(subjectId, value);
                    }
                })
                .switchIfEmpty(Maybe.error(
                        new IllegalArgumentException("api call failed to fetch subject")))
                .doOnSuccess(new Consumer<SubjectNoFilter>() {
                    @Override
                    public void accept(SubjectNoFilter subject) {
                        // The subject is published before chapters are requested, so the view can
                        // show it even if the chapter fetch fails.
                        MainUnPublishedViewModel.this.subject.onNext(subject);
                        currentSubject = subject;
                    }
                })
                .flatMap(new Function<SubjectNoFilter, MaybeSource<List<ChapterNoFilter>>>() {
                    @Override
                    public MaybeSource<List<ChapterNoFilter>> apply(final SubjectNoFilter value) {
                        // Uses the stored currentSubject and user rather than the lambda argument;
                        // both were set by the earlier steps of this same chain.
                        return chapterObservable
                                .fetchAllNoFilterRemote(currentSubject.id, user);
                    }
                })
                .map(new Function<List<ChapterNoFilter>, List<Chapter>>() {
                    @Override
                    public List<Chapter> apply(final List<ChapterNoFilter> chapters) {
                        // Chapters.shallAccept decides the split; every fetched chapter lands in
                        // exactly one of the two lists.
                        final ArrayList<Chapter> onlyPublishedChapters = new ArrayList<>();
                        final ArrayList<ChapterNoFilter> onlyUnPublishedChapters = new ArrayList<>();
                        for (ChapterNoFilter chapter: chapters) {
                            if (Chapters.shallAccept(chapter.status)) {
                                onlyPublishedChapters.add(chapter);
                            } else {
                                onlyUnPublishedChapters.add(chapter);
                            }
                        }
                        // Integer.compare keeps the ordering correct even for extreme index values
                        // where subtraction would overflow; for example, indices 5 and 2 come out
                        // as 2, 5.
                        Collections.sort(onlyUnPublishedChapters,
                                new Comparator<ChapterNoFilter>() {
                            @Override
                            public int compare(final ChapterNoFilter first, final ChapterNoFilter second) {
                                return Integer.compare(first.index, second.index);
                            }
                        });

                        // Unpublished chapters are emitted as a side effect here, while only the
                        // published list continues down the chain.
                        unPublishedChapters.onNext(onlyUnPublishedChapters);
                        return onlyPublishedChapters;
                    }
                })
                .map(new Function<List<Chapter>, List<Chapter>>() {
                    @Override
                    public List<Chapter> apply(final List<Chapter> chapters) {
                        List<Chapter> filteredChapters = new ArrayList<>();
                        List<Chapter> testChapters = new ArrayList<>();
                        List<Chapter> audioBookChapters = new ArrayList<>();
                        List<Chapter> refreshSkillsChapters = new ArrayList<>();

                        // The else-if order decides the group for a chapter that matches several
                        // predicates: learning path wins, then test, audio book and refresh skill.
                        // A chapter matching none stays only in allChapters.
                        for (Chapter chapter: chapters) {
                            if (Chapters.isChapterLearningPath(chapter)) {
                                filteredChapters.add(chapter);
                            } else if (Chapters.isChapterTest(chapter)) {
                                testChapters.add(chapter);
                            } else if (Chapters.isChapterAudioBook(chapter)) {
                                audioBookChapters.add(chapter);
                            } else if (Chapters.isChapterRefreshSkill(chapter)) {
                                refreshSkillsChapters.add(chapter);
                            }
                        }

                        // Only learning path and refresh skill chapters are sorted; tests and
                        // audio books keep fetch order, so the one emitted below is the first in
                        // fetch order. For example, learning path indices 3, 1 become 1, 3.
                        Collections.sort(filteredChapters, new Comparator<Chapter>() {
                            @Override
                            public int compare(final Chapter first, final Chapter second) {
                                return Integer.compare(first.index, second.index);
                            }
                        });
                        Collections.sort(refreshSkillsChapters, new Comparator<Chapter>() {
                            @Override
                            public int compare(final Chapter first, final Chapter second) {
                                return Integer.compare(first.index, second.index);
                            }
                        });

                        // allChapters keeps the whole published list, not just the learning path,
                        // because populateIconsRemote looks up test and audio book chapters in it.
                        allChapters = chapters;
                        currentChapters = filteredChapters;

                        // Each group is emitted only when non-empty, so a subject without tests
                        // leaves test silent rather than sending null.
                        if (testChapters.size() > 0) {
                            test.onNext(testChapters.get(0));
                        }
                        if (audioBookChapters.size() > 0) {
                            audioBook.onNext(audioBookChapters.get(0));
                        }
                        if (refreshSkillsChapters.size() > 0) {
                            refreshSkills.onNext(refreshSkillsChapters);
                        }

                        return currentChapters;
                    }
                })
                .doOnSuccess(new Consumer<List<Chapter>>() {
                    @Override
                    public void accept(final List<Chapter> value) {
                        // chapters receives the sorted learning path list, the same list stored in
                        // currentChapters.
                        chapters.onNext(value);
                    }
                })
                .defaultIfEmpty(Collections.EMPTY_LIST)
                .subscribe(new Consumer<List<Chapter>>() {
                    @Override
                    public void accept(final List<Chapter> value) {
                        // Also runs when the chapter fetch completed empty, through
                        // defaultIfEmpty; then chapters is never emitted and allChapters keeps its
                        // earlier value, but the background still loads.
                        populateBackgroundRemote();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                        // A missing subject is not shown as an error. It redirects to subject
                        // selection with "cleanRedirect". A missing chapters result and any other
                        // failure both end in "error", each with its own message. A failed or empty
                        // user lookup was already reported in doOnEvent.
                        if (user == null) {
                            return;
                        }
                        if (ExceptionChecker.isLast(throwable, SubjectsUndefinedException.class)) {
                            next.onNext(SubjectSelectActivity.class);
                            state.onNext("cleanRedirect");
                        } else if (ExceptionChecker.isLast(throwable, ChaptersUndefinedException.class)) {
                            messages.top.errorWithAction.onNext(
                                    new HashMap<String, ParameterizedMessage>() {{
                                        put("message",
                                                new ParameterizedMessage(R.string.downloads_error_loading));
                                    }});
                            state.onNext("error");
                        } else {
                            messages.top.errorWithAction.onNext(
                                    new HashMap<String, ParameterizedMessage>() {{
                                        put("message",
                                                new ParameterizedMessage(R.string.main_error));
                                    }});
                            state.onNext("error");
                        }
                    }
                })
        );
    }

    /**
     * Every path ends with the same four emissions, ids and target class first and "navigate"
     * last, so a subscriber that collects the ids has them in hand when it acts on "navigate".
     */
    public void select(final Chapter chapter) {
        // Only chapters that contentManager treats as tests need a fetch; all others go straight
        // to the chapter screen.
        if (contentManager.isChapterTest(chapter)) {
            subscription(
                    this.chapterObservable
                            .fetchNoFilterRemote(chapter.id, user)
                            .subscribe(new Consumer<ChapterNoFilter>() {
                                @Override
                                public void accept(final ChapterNoFilter loadedChapter) {
                                    // Takes the first unit in list order that ContentUnits.isTest
                                    // accepts; later test units are ignored.
                                    ContentUnitNoFilter firstTest = null;
                                    for (ContentUnitNoFilter contentUnit : loadedChapter.noFilterContentUnits) {
                                        if (ContentUnits.isTest(contentUnit)) {
                                            firstTest = contentUnit;
                                            break;
                                        }
                                    }
                                    if (firstTest != null) {
                                        // A null result means no activity handles this unit, which
                                        // falls back to the chapter screen like the case with no
                                        // test unit.
                                        final Class<? extends AppCompatActivity> nextClass =
                                                contentManager.getUnpublishedContentActivity(firstTest);
                                        if (nextClass != null) {
                                            // Chapter id 0 paired with a real unit id opens the
                                            // unit itself; for example, test unit 42 sends 0 and
                                            // 42.
                                            nextChapterId.onNext(0L);
                                            nextContentUnitId.onNext(firstTest.id);
                                            next.onNext(nextClass);
                                            state.onNext("navigate");
                                        } else {
                                            nextChapterId.onNext(chapter.id);
                                            nextContentUnitId.onNext(0L);
                                            next.onNext(ChapterUnPublishedActivity.class);
                                            state.onNext("navigate");
                                        }
                                    } else {
                                        nextChapterId.onNext(chapter.id);
                                        nextContentUnitId.onNext(0L);
                                        next.onNext(ChapterUnPublishedActivity.class);
                                        state.onNext("navigate");
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) {
                                    // A failed fetch does not surface an error; the user still
                                    // reaches the chapter screen for that chapter.
                                    nextChapterId.onNext(chapter.id);
                                    nextContentUnitId.onNext(0L);
                                    next.onNext(ChapterUnPublishedActivity.class);
                                    state.onNext("navigate");
                                }
                            })
            );
        } else {
            // Non-test chapters need no fetch, so these emissions happen synchronously inside
            // select.
            nextChapterId.onNext(chapter.id);
            nextContentUnitId.onNext(0L);
            next.onNext(ChapterUnPublishedActivity.class);
            state.onNext("navigate");
        }
    }

    /**
     * Reads the flag straight from environmentManager each time; nothing is cached here.
     */
    public boolean isEditorModeEnabled() {
        return environmentManager.getConsumerKitEditorMode();
    }

    /**
     * Writes through to environmentManager, so isEditorModeEnabled reflects the new value at once.
     */
    public void setConsumerKitEditorMode(final boolean value) {
        environmentManager.setConsumerKitEditorMode(value);
    }

    /**
     * Called only from initialize's success consumer, after currentSubject has been set.
     */
    private void populateBackgroundRemote() {
        subscription(
                assetsObservable.fetchAssetRemote(currentSubject.backgroundUrl)
                        .subscribe(new Consumer<Bitmap>() {
                            @Override
                            public void accept(final Bitmap bitmap) {
                                // The icon step follows the background in both branches, so icons
                                // load only after a background is known.
                                background.onNext(bitmap);
                                populateIconsRemote();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                // On a failed download the bundled drawable is used instead; the
                                // cast below relies on that resource decoding to a BitmapDrawable.
                                Drawable bitmapDrawable = ResourcesCompat.getDrawable(
                                        context.get().getResources(),
                                        R.drawable.bg_chapter_select,
                                        context.get().getTheme());
                                background.onNext(((BitmapDrawable) bitmapDrawable).getBitmap());
                                populateIconsRemote();
                            }
                        })
        );
    }

    /**
     * Fetches icons only for test and audio book chapters, one after another, and emits "ready"
     * whether or not any icon loads.
     */
    private void populateIconsRemote() {
        // An empty map means nothing has been cached yet; if an earlier run found no test or audio
        // book chapters, the map stays empty and this fetch branch runs again.
        if (iconsMap.size() == 0) {
            final List<Maybe<Bitmap>> allIconMaybes = new ArrayList<>();
            for (final Chapter chapter: allChapters) {
                // Learning path and refresh skill chapters get no icon from here, even though
                // allChapters contains them.
                if (Chapters.isChapterTest(chapter) || Chapters.isChapterAudioBook(chapter)) {
                    allIconMaybes.add(assetsObservable.fetchAssetRemote(chapter.iconUrl)
                            .onErrorResumeNext(new Function<Throwable, MaybeSource<Bitmap>>() {
                                @Override
                                public MaybeSource<Bitmap> apply(final Throwable throwable) {
                                    // A failed icon becomes a placeholder bitmap, so one bad URL
                                    // neither stops the sequence nor leaves the chapter without an
                                    // entry.
                                    return Maybe.just(BitmapUtil
                                            .INSTANCE
                                            .getBitmapFromVectorDrawable(
                                                    context.get(),
                                                    R.drawable.ic_broken_image_grey_48dp,
                                                    0));
                                }
                            })
                            .doOnSuccess(new Consumer<Bitmap>() {
                                @Override
                                public void accept(final Bitmap bitmap) {
                                    // An icon fetch that completes empty adds no entry, since
                                    // doOnSuccess does not run for it.
                                    iconsMap.put(chapter.id, bitmap);
                                    // Each emission is a copy, so subscribers see a snapshot that
                                    // later puts do not change; the map grows by one entry per
                                    // icon.
                                    icons.onNext(new HashMap<>(iconsMap));
                                }
                            })
                    );
                }
            }
            // Maybe.concat runs the fetches in order; with no matching chapters the list is empty
            // and toList still succeeds, emitting "ready" at once.
            subscription(Maybe.concat(allIconMaybes).toList()
                    .subscribe(new Consumer<List<Bitmap>>() {
                        @Override
                        public void accept(final List<Bitmap> allIcons) {
                            state.onNext("ready");
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            // Errors end in "ready" as well, since a missing icon is not treated
                            // as a failure of the screen.
                            state.onNext("ready");
                        }
                    }));
        } else {
            // Cached icons are re-sent as a copy along with "ready", so a new run of initialize
            // reaches the same end state without network calls.
            icons.onNext(new HashMap<>(iconsMap));
            state.onNext("ready");
        }
    }
}
