/*
 * Shows a group of content units as a lesson list and fills in their preview images, scores and
 * slideshow types. initialize fetches the active user and subject, builds one LessonData per unit
 * and publishes the list. It then fetches each preview image in order and finally calls
 * populateProgress, which loads scores and slideshow types and writes them into the same
 * LessonData objects. Later changes reach the view as UpdatePayload events rather than as a new
 * list. onResume calls refresh, which repeats only the progress step once it has run, and posts
 * the user's current place; select maps a tapped row back to its unit and next activity.
 */
package de.dortevo.university.mobile.languageapplication.ui.content;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnitNoFilter;
import de.dortevo.university.mobile.languageapplication.data.entity.Score;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.ContentUnits;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.AssetUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.score.ScoreObservable;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.SlideshowTypeObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.currentplace.CurrentPlaceObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.content.list.LessonData;
import de.dortevo.university.mobile.languageapplication.ui.content.list.UpdatePayload;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Fi;

public class ContentUnitsGroupViewModel extends BaseViewModel {

    private final String arabicComma = "\u060c ";

    private final String defaultComma = ", ";

    private final ContentManager contentManager;

    private final UserObservable userObservable;
    private final ScoreObservable scoreObservable;
    private final SubjectObservable subjectObservable;
    private final SlideshowTypeObservable slideshowTypeObservable;
    private final CurrentPlaceObservable currentPlaceObservable;
    private final AssetsObservable assetsObservable;

    /**
     * Carries screen states such as "loading", "ready", "navigate", "error" and "cleanRedirect";
     * as with all these PublishSubjects, events sent before the view subscribes are lost.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<ParameterizedMessage> title;
    public final PublishSubject<String> method;
    public final PublishSubject<ContentUnit> contentUnit;
    public final PublishSubject<Integer> icon;
    /**
     * Emits the complete list once per successful pass of initialize, before any image or progress
     * data is filled in.
     */
    public final PublishSubject<List<LessonData>> lessonDataListObservable;
    /**
     * Emits a row index with "image" when one preview image arrives, and -1 with "score" once
     * scores and types are set on all rows.
     */
    public final PublishSubject<UpdatePayload> updateListObservable;
    public final PublishSubject<Subject> subject;

    /**
     * Units from the last initialize; retry, refresh and select all read this list, so it must be
     * set before any of them runs.
     */
    private List<ContentUnit> contentUnitsList;
    private Boolean isContentNotPublished;
    private String currentMethod;
    /**
     * Language of the active subject; it must be set before getLessonDataList runs, because that
     * method reads it to build the keywords.
     */
    private String currentLanguage;
    private User user;
    private boolean isProgressLoaded;
    /**
     * Rows shared with the view and changed in place by the image fetches and by populateProgress,
     * so the view sees updates through the objects it already holds.
     */
    private List<LessonData> lessonDataList;

    public ContentUnitsGroupViewModel() {
        this(Fi.get(ContentManager.class), Fi.get(UserObservable.class), Fi.get(ScoreObservable.class),
                Fi.get(SubjectObservable.class), Fi.get(SlideshowTypeObservable.class),
                Fi.get(CurrentPlaceObservable.class), Fi.get(AssetsObservable.class));
    }

    public ContentUnitsGroupViewModel(
            final ContentManager contentManager, final UserObservable userObservable, final ScoreObservable scoreObservable,
            final SubjectObservable subjectObservable, final SlideshowTypeObservable slideshowTypeObservable,
            final CurrentPlaceObservable currentPlaceObservable, final AssetsObservable assetsObservable) {
        super();

        this.contentManager = contentManager;

        this.userObservable = userObservable;
        this.scoreObservable = scoreObservable;
        this.subjectObservable = subjectObservable;
        this.slideshowTypeObservable = slideshowTypeObservable;
        this.currentPlaceObservable = currentPlaceObservable;
        this.assetsObservable = assetsObservable;

        state = PublishSubject.create();
        next = PublishSubject.create();
        title = PublishSubject.create();
        method = PublishSubject.create();
        contentUnit = PublishSubject.create();
        icon = PublishSubject.create();
        lessonDataListObservable = PublishSubject.create();
        updateListObservable = PublishSubject.create();
        subject = PublishSubject.create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the screen resumes, so progress is reloaded and the current place is
        // posted again on every resume.
        refresh();
        sendCurrentUserLocation();
    }

    public void initialize(final List<ContentUnit> contentUnitsList, final String methodName, final Boolean isContentNotPublished) {
        state.onNext("loading");

        this.contentUnitsList = contentUnitsList;
        this.isContentNotPublished = isContentNotPublished;
        this.currentMethod = methodName;
        // Reset so that refresh() does nothing until this load's progress has run.
        this.isProgressLoaded = false;

        // Each step feeds the next: user, then subject, then rows, then images; the subject step
        // sets currentLanguage before the rows are built.
        subscription(userObservable.fetchActive()
                .doOnSuccess(user -> {
                    this.user = user;
                })
                .flatMap((Function<User, MaybeSource<Subject>>) user -> {
                    return subjectObservable.fetchActiveFor(user);
                })
                .flatMap((Function<Subject, MaybeSource<List<LessonData>>>) subject -> {
                    this.subject.onNext(subject);
                    this.currentLanguage = subject.language;
                    return getLessonDataList(contentUnitsList, isContentNotPublished);
                })
                .flatMap((Function<List<LessonData>, MaybeSource<List<LessonData>>>) lessonDataList -> {
                    this.lessonDataList = lessonDataList;
                    // The rows are published before any image loads, so the list can show its text
                    // while the images arrive.
                    this.lessonDataListObservable.onNext(lessonDataList);
                    return fetchLessonImageResources(this.lessonDataList);
                })
                .subscribe(lessonDataList -> {
                    // Progress loads only after every image fetch has finished; the list passed
                    // here is not used, because populateProgress works on the lessonDataList
                    // field.
                    populateProgress(contentUnitsList);
                }, throwable -> {
                    // An AssetUndefinedException as the last cause gives only a warning, while any
                    // other error shows a retry action; either way progress is not loaded and the
                    // state becomes "error".
                    if (ExceptionChecker.isLast(throwable, AssetUndefinedException.class)) {
                        errorLoadImage();
                    } else {
                        messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                            put("message", new ParameterizedMessage(R.string.content_units_downloading_assets_failed));
                            put("label", new ParameterizedMessage(R.string.retry));
                        }});
                    }

                    state.onNext("error");
                }));
    }

    public void refresh() {
        // Until one progress load has run, lessonDataList may not be filled in, so nothing
        // is done.
        if (isProgressLoaded) {
            populateProgress(contentUnitsList);
        }
    }

    public void sendCurrentUserLocation() {
        // Skipped until a load has stored the user and method, so a resume before initialize has
        // finished posts nothing.
        if (user != null && currentMethod != null) {
            subscription(currentPlaceObservable.postScreenIndex(user, 15, currentMethod)
                    .subscribe());
        }
    }

    public void select(final long contentUnitId, final String contentStatus) {
        // Looks up the tapped unit by id and status, then asks ContentManager for the unpublished
        // or the regular activity, depending on the flag given to initialize.
        ContentUnit selectedContentUnit = getSelectedContentUnit(contentUnitId, contentStatus);

        Class nextClass;

        if (isContentNotPublished) {
            nextClass = contentManager.getUnpublishedContentActivity(selectedContentUnit);
        } else {
            nextClass = contentManager.getContentActivity(selectedContentUnit);
        }

        // Navigation needs both a unit and an activity class; next and the unit are sent before
        // "navigate" so the view has them when it reacts.
        if (nextClass != null && selectedContentUnit != null) {
            next.onNext(nextClass);
            contentUnit.onNext(selectedContentUnit);

            state.onNext("navigate");
        } else {
            messages.top.error.onNext(new ParameterizedMessage(R.string.content_units_not_found));

            state.onNext("error");
        }
    }

    private void errorLoadImage() {
        messages.top.warning.onNext(new ParameterizedMessage(R.string.content_lesson_images_error));
    }

    public void home() {
        next.onNext(MainActivity.class);

        state.onNext("cleanRedirect");
    }

    public void retry() {
        initialize(contentUnitsList, currentMethod, isContentNotPublished);
    }

    /**
     * Returns the first unit whose id matches. A ContentUnitNoFilter must also have a status equal
     * to contentStatus, so two entries with id 7 but different statuses are told apart, while any
     * other unit matches on id alone. Returns null when nothing matches.
     */
    private ContentUnit getSelectedContentUnit(final long contentUnitId, final String contentStatus) {
        ContentUnit selectedContentUnit = null;

        for (ContentUnit contentUnit : contentUnitsList) {
            if (contentUnit.id == contentUnitId &&
                    (!(contentUnit instanceof ContentUnitNoFilter) ||
                            ((ContentUnitNoFilter) contentUnit).status.equals(contentStatus))) {
                selectedContentUnit = contentUnit;

                break;
            }
        }

        return selectedContentUnit;
    }

    private Maybe<List<LessonData>> fetchLessonImageResources(final List<LessonData> lessonDataList) {
        // Builds one Maybe per row: a row with a preview image id fetches the asset file, stores
        // its path and announces its index as found by indexOf, and any other row passes through
        // unchanged.
        List<Maybe<LessonData>> lessonDataMaybes = new ArrayList<>();

        for (final LessonData lessonData : lessonDataList) {
            if (lessonData.getPreviewImageId() != null) {
                lessonDataMaybes.add(assetsObservable.fetchAssetFileAndRetry(lessonData.getPreviewImageId())
                        .map(assetFilePath -> {
                            lessonData.setAssetFilePath(assetFilePath);

                            updateListObservable.onNext(new UpdatePayload(lessonDataList.indexOf(lessonData), "image"));

                            return lessonData;
                        }));
            } else {
                lessonDataMaybes.add(Maybe.just(lessonData));
            }
        }

        // Maybe.concat subscribes to the fetches one after another in list order; e.g. with three
        // rows where only the second has no image, payloads arrive for index 0 and then 2. An
        // error stops the remaining fetches, and a fetch that completes empty leaves its row out
        // of the collected list.
        return Maybe.concat(lessonDataMaybes).toList().toMaybe();
    }

    private Maybe<List<LessonData>> getLessonDataList(final List<ContentUnit> contentUnitsList, final boolean isContentNotPublished) {
        // Builds the rows synchronously and wraps them in a Maybe so the result can join the chain
        // in initialize.
        List<LessonData> lessonDataList = new ArrayList<>();

        for (final ContentUnit contentUnit : contentUnitsList) {
            String basicKeywords = ContentUnits.getBasicKeywords(contentUnit, currentLanguage);

            LessonData lessonData = new LessonData(contentUnit.id, contentUnit.title,
                    basicKeywords, contentUnit.previewImageId);

            // A row keeps its unit's real status only when the list is marked unpublished and the
            // unit carries a status; every other row is labelled "PUBLISHED".
            if (isContentNotPublished && contentUnit instanceof ContentUnitNoFilter) {
                lessonData.setContentStatus(((ContentUnitNoFilter) contentUnit).status);
            } else {
                lessonData.setContentStatus("PUBLISHED");
            }

            lessonDataList.add(lessonData);
        }

        return Maybe.just(lessonDataList);
    }

    private void populateProgress(final List<ContentUnit> contentUnitsList) {
        final List<Long> contentUnitIds = new ArrayList<>();
        final List<Long> slideshowIds = new ArrayList<>();

        // Every unit id is sent in the score request, but units without a slideshow id are left
        // out of the slideshow type request.
        for (ContentUnit contentUnit : contentUnitsList) {
            contentUnitIds.add(contentUnit.id);

            if (contentUnit.slideshowId != null) {
                slideshowIds.add(contentUnit.slideshowId);
            }
        }

        // Holds the scores from the first step so the second step, which receives only the
        // slideshow types, can still read them.
        final AtomicReference<List<Score>> scoresAtomicReference = new AtomicReference<>();

        subscription(scoreObservable.fetch(user, contentUnitIds)
                .flatMap((Function<List<Score>, MaybeSource<List<SlideshowType>>>) scores -> {
                    scoresAtomicReference.set(scores);

                    return slideshowTypeObservable.fetchAll(user, slideshowIds);
                })
                .flatMap((Function<List<SlideshowType>, MaybeSource<List<LessonData>>>) slideshowTypes -> {
                    List<Score> scores = scoresAtomicReference.get();

                    // Iterates the stored rows rather than the units, so each row is matched to
                    // its score and slideshow by content unit id.
                    for (LessonData lessonData : lessonDataList) {
                        long contentUnitId = lessonData.getContentUnitId();

                        lessonData.setScore(findContentUnitScore(contentUnitId, scores));

                        lessonData.setType(findSlideshowType(findSlideshowId(contentUnitId, contentUnitsList), slideshowTypes));
                    }

                    return Maybe.just(lessonDataList);
                })
                .doOnEvent((lessonLists, throwable) -> {
                    state.onNext("ready");

                    registerSpotWifiChangesCallbacks();
                })
                .subscribe(lessonDataList -> {
                    // Also set on error, so refresh() can load the progress again.
                    isProgressLoaded = true;

                    updateListObservable.onNext(new UpdatePayload(-1, "score"));
                }, throwable -> {
                    // lessonDataList is filled by now, so refresh() may try again.
                    isProgressLoaded = true;

                    messages.top.errorWithAction.onNext(new HashMap<String, ParameterizedMessage>() {{
                        put("message", new ParameterizedMessage(R.string.content_units_downloading_assets_failed));
                        put("label", new ParameterizedMessage(R.string.retry));
                    }});

                    state.onNext("error");
                }));
    }

    private Score findContentUnitScore(final long contentUnitId, final List<Score> scores) {
        // Linear search returning the first score for the unit, or null, so a lesson without a
        // score gets a null score.
        Score contentUnitScore = null;

        for (Score score : scores) {
            if (score.contentUnitId == contentUnitId) {
                contentUnitScore = score;

                break;
            }
        }

        return contentUnitScore;
    }

    private String findSlideshowType(final Long slideshowId, final List<SlideshowType> slideshowTypes) {
        // Compares through longValue so the boxed id is matched by value; e.g. slideshowId 12
        // finds the type whose slideshowId is 12. A null id or no match yields null.
        String type = null;

        if (slideshowId != null) {
            for (SlideshowType slideshowType : slideshowTypes) {
                if (slideshowType.slideshowId == slideshowId.longValue()) {
                    type = slideshowType.type;

                    break;
                }
            }
        }

        return type;
    }

    private Long findSlideshowId(final long contentUnitId, final List<ContentUnit> contentUnitsList) {
        // Returns the slideshow id of the first unit with this id, or null when that unit has none
        // or is not in the list.
        Long slideshowId = null;

        for (ContentUnit contentUnit : contentUnitsList) {
            if (contentUnit.id == contentUnitId) {
                slideshowId = contentUnit.slideshowId;

                break;
            }
        }

        return slideshowId;
    }
}
