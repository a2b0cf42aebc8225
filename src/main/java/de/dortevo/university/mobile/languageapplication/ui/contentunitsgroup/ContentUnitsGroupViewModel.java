/*
 * Backs a screen that lists a group of content units as lessons and routes a tap to the next
 * activity. initialize() publishes the lesson list, title and method, then fetches the active user
 * and subject. Once both arrive, populateProgress() fetches scores and slideshow types, writes
 * them into the same LessonData objects in place and sends UPDATE_ALL on lessonDataUpdate. Screen
 * state goes out as strings on state, and failures also post a retry message through messages. The
 * user cached by initialize is reused by every progress load, so initialize must run first.
 */
package de.dortevo.university.mobile.languageapplication.ui.contentunitsgroup;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.SlideshowTypeObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.contentunitsgroup.list.LessonData;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.Maybe;
import io.reactivex.MaybeSource;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class ContentUnitsGroupViewModel extends BaseViewModel {
    /**
     * Sent on lessonDataUpdate after every LessonData has been updated in place.
     */
    public static final int UPDATE_ALL = -1;

    private final ContentManager contentManager;
    private final UserObservable userObservable;
    private final ScoreObservable scoreObservable;
    private final SubjectObservable subjectObservable;
    private final SlideshowTypeObservable slideshowTypeObservable;

    /**
     * Public streams the view subscribes to; as PublishSubjects they deliver only values emitted
     * after subscription, with no replay.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<ParameterizedMessage> title;
    public final PublishSubject<String> method;
    public final PublishSubject<ContentUnit> contentUnit;
    public final PublishSubject<Integer> icon;
    public final PublishSubject<List<LessonData>> lessonDataListSubject;
    public final PublishSubject<Integer> lessonDataUpdate;

    /**
     * Units from the last initialize, used by select, refresh and retry.
     */
    private List<ContentUnit> contentUnitsList;
    private List<LessonData> lessonDataList;
    /**
     * Active user set inside the fetchActive chain; populateProgress reads it, so it must be set
     * before any progress load.
     */
    private User user;
    private ParameterizedMessage currentTitle;
    private String currentMethod;
    /**
     * Set only after a successful progress load; refresh does nothing until then, and initialize
     * resets it.
     */
    private boolean isProgressLoaded;

    public ContentUnitsGroupViewModel(
        ContentManager contentManager,
        UserObservable userObservable,
        ScoreObservable scoreObservable,
        SubjectObservable subjectObservable,
        SlideshowTypeObservable slideshowTypeObservable
    ) {
        super();
        this.contentManager = contentManager;
        this.userObservable = userObservable;
        this.scoreObservable = scoreObservable;
        this.subjectObservable = subjectObservable;
        this.slideshowTypeObservable = slideshowTypeObservable;

        state = PublishSubject.create();
        next = PublishSubject.create();
        title = PublishSubject.create();
        method = PublishSubject.create();
        contentUnit = PublishSubject.create();
        icon = PublishSubject.create();
        lessonDataListSubject = PublishSubject.create();
        lessonDataUpdate = PublishSubject.create();
    }

    public ContentUnitsGroupViewModel() {
        this(
            Fi.get(ContentManager.class),
            Fi.get(UserObservable.class),
            Fi.get(ScoreObservable.class),
            Fi.get(SubjectObservable.class),
            Fi.get(SlideshowTypeObservable.class)
        );
    }

    /**
     * Publishes everything derivable from the arguments synchronously, then starts the
     * asynchronous user and subject lookup.
     */
    public void initialize(
        List<ContentUnit> contentUnitsList,
        ParameterizedMessage title,
        String method
    ) {
        state.onNext("loading");

        this.contentUnitsList = contentUnitsList;
        this.currentTitle = title;
        this.currentMethod = method;
        this.isProgressLoaded = false;

        // Built before it is emitted, so the list shown is the same instance that populateProgress
        // later mutates.
        lessonDataList = getLessonDataList(contentUnitsList);

        lessonDataListSubject.onNext(lessonDataList);
        this.title.onNext(title);
        this.method.onNext(method);

        // The user is stored in doOnSuccess before flatMap because populateProgress reads the
        // field rather than taking a parameter. The Subject itself is not used; its arrival only
        // gates the progress load.
        subscription(userObservable.fetchActive()
            .doOnSuccess(new Consumer<User>() {
                @Override
                public void accept(User user) {
                    ContentUnitsGroupViewModel.this.user = user;
                }
            })
            .flatMap(new Function<User, MaybeSource<Subject>>() {
                @Override
                public MaybeSource<Subject> apply(final User user) {
                    return subjectObservable.fetchActiveFor(user);
                }
            })
            .subscribe(new Consumer<Subject>() {
                @Override
                public void accept(Subject subject) {
                    populateProgress(contentUnitsList);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {

                    // Double-brace HashMap filled with two keys: message holds the error text and
                    // label holds the retry action's text.
                    messages.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                        put("message", new ParameterizedMessage(R.string.content_units_downloading_assets_failed));
                        put("label", new ParameterizedMessage(R.string.content_units_group_retry_download));
                    }});

                    state.onNext("error");
                }
            })
        );
    }

    /**
     * Re-reads scores and types for the same units. It is skipped until one load has succeeded,
     * which also guarantees that user is set.
     */
    public void refresh() {
        if (isProgressLoaded) {
            populateProgress(contentUnitsList);
        }
    }

    /**
     * Prefers the keywords activity over the content activity, and shows an error only if the unit
     * has neither. next and contentUnit are emitted before state moves to navigate.
     */
    public void select(long contentUnitId) {
        ContentUnit contentUnit = getSelectedContentUnit(contentUnitId);
        Class<? extends AppCompatActivity> keywordsActivity = contentManager.getKeywordsActivity(contentUnit);
        Class<? extends AppCompatActivity> contentActivity = contentManager.getContentActivity(contentUnit);

        if (keywordsActivity != null) {
            next.onNext(keywordsActivity);
            this.contentUnit.onNext(contentUnit);
            state.onNext("navigate");
        } else if (contentActivity != null) {
            next.onNext(contentActivity);
            this.contentUnit.onNext(contentUnit);
            state.onNext("navigate");
        } else {
            messages.error.onNext(new ParameterizedMessage(R.string.content_units_not_found));
            state.onNext("error");
        }
    }

    public void home() {
        // Emits the target before the cleanRedirect state, in the same order as select.
        next.onNext(MainActivity.class);
        state.onNext("cleanRedirect");
    }

    public void retry() {
        // Re-runs initialize with the arguments from the last call.
        initialize(contentUnitsList, currentTitle, currentMethod);
    }

    /**
     * Linear search by id; an unknown id yields null, which select hands to ContentManager as is.
     */
    private ContentUnit getSelectedContentUnit(long contentUnitId) {
        for (ContentUnit contentUnit : contentUnitsList) {
            if (contentUnit.id == contentUnitId) {
                return contentUnit;
            }
        }

        return null;
    }

    /**
     * One LessonData per unit, in the same order; score and type stay unset until populateProgress
     * fills them.
     */
    private List<LessonData> getLessonDataList(List<ContentUnit> contentUnitsList) {
        List<LessonData> lessonDataList = new ArrayList<>();

        for (ContentUnit contentUnit : contentUnitsList) {
            lessonDataList.add(new LessonData(
                contentUnit.id,
                contentUnit.title
            ));
        }

        return lessonDataList;
    }

    /**
     * Units without a slideshow add no slideshow id, and their lessons get a null type.
     */
    private void populateProgress(final List<ContentUnit> contentUnits) {
        List<Long> contentUnitIds = new ArrayList<>();
        final List<Long> slideshowIds = new ArrayList<>();

        for (ContentUnit contentUnit : contentUnits) {
            contentUnitIds.add(contentUnit.id);
            if (contentUnit.slideshowId != null) {
                slideshowIds.add(contentUnit.slideshowId);
            }
        }

        // Holds the scores across the flatMap, because the next step receives only the slideshow
        // types.
        final AtomicReference<List<Score>> scoresAtomicReference = new AtomicReference<>();

        subscription(scoreObservable.fetch(user, contentUnitIds)
            .flatMap(new Function<List<Score>, MaybeSource<List<SlideshowType>>>() {
                @Override
                public MaybeSource<List<SlideshowType>> apply(List<Score> scores) {
                    scoresAtomicReference.set(scores);

                    return slideshowTypeObservable.fetchAll(user, slideshowIds);
                }
            })
            .flatMap(new Function<List<SlideshowType>, MaybeSource<List<LessonData>>>() {
                @Override
                public MaybeSource<List<LessonData>> apply(List<SlideshowType> slideshowTypes) {
                    List<Score> scores = scoresAtomicReference.get();

                    // Mutates the shared lessonDataList entries; a lesson with no matching score
                    // gets a null score.
                    for (LessonData lessonData : lessonDataList) {
                        long contentUnitId = lessonData.getContentUnitId();
                        Score score = findContentUnitScore(contentUnitId, scores);
                        lessonData.setScore(score);
                        String type = findSlideshowType(findSlideshowId(contentUnitId, contentUnits), slideshowTypes);
                        lessonData.setType(type);
                    }

                    return Maybe.just(lessonDataList);
                }
            })
            .doOnEvent(new BiConsumer<List<LessonData>, Throwable>() {
                @Override
                public void accept(List<LessonData> lessonData, Throwable throwable) {
                    // doOnEvent fires on success, error and empty completion alike, and it runs
                    // before the subscriber, so a failure emits ready and then error.
                    state.onNext("ready");
                }
            })
            .subscribe(new Consumer<List<LessonData>>() {
                @Override
                public void accept(List<LessonData> lessonData) {
                    isProgressLoaded = true;
                    // UPDATE_ALL because every entry was changed in place rather than replaced.
                    lessonDataUpdate.onNext(UPDATE_ALL);
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {
                    messages.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                        put("message", new ParameterizedMessage(R.string.content_units_downloading_assets_failed));
                        put("label", new ParameterizedMessage(R.string.content_units_group_retry_download));
                    }});

                    state.onNext("error");
                }
            })
        );
    }

    /**
     * First score whose contentUnitId equals id, or null.
     */
    private Score findContentUnitScore(long id, List<Score> scores) {
        for (Score score : scores) {
            if (score.contentUnitId == id) {
                return score;
            }
        }

        return null;
    }

    private String findSlideshowType(Long slideshowId, List<SlideshowType> slideshowTypes) {
        // A unit without a slideshow short-circuits to null without scanning.
        if (slideshowId == null) {
            return null;
        }

        for (SlideshowType slideshowType : slideshowTypes) {
            if (slideshowType.slideshowId == slideshowId) {
                return slideshowType.type;
            }
        }

        return null;
    }

    /**
     * Maps a lesson back to its unit's slideshowId; null if the unit has none or the id is not in
     * the list.
     */
    private Long findSlideshowId(long contentUnitId, List<ContentUnit> contentUnitsList) {
        for (ContentUnit contentUnit : contentUnitsList) {
            if (contentUnit.id == contentUnitId) {
                return contentUnit.slideshowId;
            }
        }

        return null;
    }
}
