/*
 * Backs the screen shown before a content unit starts. It emits the unit, its method description,
 * its preview image and the active subject to the view through public PublishSubjects, and it
 * reports progress as strings on state ("loading", "ready", "navigate", "error", "cleanRedirect").
 * initialize must run before start or retry, because both read the unit and publication flag that
 * it stores. The user fetched during initialize is kept so that later onResume calls can post the
 * current screen.
 */
package de.dortevo.university.mobile.languageapplication.ui.keyword;

import android.graphics.Bitmap;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.Subject;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.currentplace.CurrentPlaceObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.main.MainActivity;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.jalvavo.instancefactory.Fi;

public class KeywordViewModel extends BaseViewModel {
    private final ContentManager contentManager;
    private final UserObservable userObservable;
    private final SubjectObservable subjectObservable;
    private final AssetsObservable assetsObservable;
    private final CurrentPlaceObservable currentPlaceObservable;

    /**
     * Set only inside the user fetch started by initialize, so it stays null until that fetch
     * delivers.
     */
    private User user;

    private ContentUnit currentContentUnit;
    private String methodDescription;
    /**
     * Chooses in start which ContentManager lookup supplies the destination activity.
     */
    private Boolean isContentNotPublished;

    public KeywordViewModel(final ContentManager contentManager,
                            final UserObservable userObservable,
                            final SubjectObservable subjectObservable,
                            final AssetsObservable assetsObservable,
                            final CurrentPlaceObservable currentPlaceObservable) {
        super();

        this.contentManager = contentManager;
        this.userObservable = userObservable;
        this.subjectObservable = subjectObservable;
        this.assetsObservable = assetsObservable;
        this.currentPlaceObservable = currentPlaceObservable;

        // PublishSubjects replay nothing, so the view must subscribe before initialize runs or it
        // misses "loading" and the content unit.
        state = PublishSubject.create();
        next = PublishSubject.create();

        subject = PublishSubject.create();
        methodDescriptionSubject = PublishSubject.create();
        contentUnitId = PublishSubject.create();
        contentUnit = PublishSubject.create();
        contentUnitImage = PublishSubject.create();
    }

    /**
     * Resolves every dependency through Fi.get and delegates to the injecting constructor.
     */
    public KeywordViewModel() {
        this(Fi.get(ContentManager.class),
                Fi.get(UserObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(AssetsObservable.class),
                Fi.get(CurrentPlaceObservable.class));
    }

    public void initialize(final ContentUnit currentContentUnit,
                           final String methodDescription,
                           final Boolean isContentNotPublished) {
        // populateImage ends in "ready". When there is no preview image this happens
        // synchronously, so "loading" and "ready" go out back to back.
        state.onNext("loading");

        this.currentContentUnit = currentContentUnit;
        this.methodDescription = methodDescription;
        this.isContentNotPublished = isContentNotPublished;

        contentUnit.onNext(this.currentContentUnit);
        methodDescriptionSubject.onNext(methodDescription);
        populateImage();

        // This fetch runs alongside the image load and does not touch state. On empty or error the
        // subject is simply never emitted.
        subscription(userObservable.fetchActive()
                .flatMap(new Function<User, MaybeSource<Subject>>() {
                    @Override
                    public MaybeSource<Subject> apply(final User user) {
                        // Cached so sendCurrentUserLocation can post with it on later resumes.
                        KeywordViewModel.this.user = user;
                        return subjectObservable.fetchActiveFor(user);
                    }
                }).subscribe(new Consumer<Subject>() {
                    @Override
                    public void accept(final Subject subject) {
                        KeywordViewModel.this.subject.onNext(subject);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) {
                    }
                })
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts on each resume, but only once initialize's fetch has stored a user; an earlier
        // resume posts nothing.
        sendCurrentUserLocation();
    }

    public void start() {
        Class<? extends AppCompatActivity> redirect = null;

        if (isContentNotPublished) {
            redirect = contentManager.getUnpublishedContentActivity(currentContentUnit);
        } else {
            redirect = contentManager.getContentActivity(currentContentUnit);
        }

        // A null redirect means ContentManager offers no activity for this unit.
        if (redirect != null) {
            // Because PublishSubject delivers synchronously, observers already hold the
            // destination and unit id by the time "navigate" arrives.
            next.onNext(redirect);

            contentUnitId.onNext(currentContentUnit.id);
            state.onNext("navigate");
        } else {
            messages.top.error.onNext(
                    new ParameterizedMessage(R.string.content_units_not_found));
            state.onNext("error");
        }
    }

    public void home() {
        next.onNext(MainActivity.class);
        state.onNext("cleanRedirect");
    }

    /**
     * Re-runs initialize with the stored values, so "loading" is emitted again and the image and
     * subject are fetched anew.
     */
    public void retry() {
        initialize(currentContentUnit, methodDescription, isContentNotPublished);
    }

    /**
     * Every branch ends with "ready" and registerSpotWifiChangesCallbacks, so a missing preview id
     * or a failed fetch still leaves the screen usable. contentUnitImage is emitted only on
     * success, after "ready".
     */
    private void populateImage() {
        if (currentContentUnit != null && currentContentUnit.previewImageId != null) {
            subscription(assetsObservable.fetchAsset(currentContentUnit.previewImageId)
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(final Bitmap bitmap) {
                            state.onNext("ready");
                            registerSpotWifiChangesCallbacks();
                            contentUnitImage.onNext(bitmap);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(final Throwable throwable) {
                            state.onNext("ready");
                            registerSpotWifiChangesCallbacks();
                        }
                    })
            );
        } else {
            state.onNext("ready");
            registerSpotWifiChangesCallbacks();
        }
    }

    private void sendCurrentUserLocation() {
        if (user != null && methodDescription != null && currentContentUnit != null) {
            // For example, method description "Flashcards" and title "Greetings" give "Flashcards:
            // Greetings".
            String screen = methodDescription + ": " + currentContentUnit.title;
            // Subscribed without callbacks, so neither the result nor an error of the post is
            // observed.
            subscription(currentPlaceObservable.postScreenIndex(user, 16, screen).subscribe());
        }
    }

    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Subject> subject;
    public final PublishSubject<String> methodDescriptionSubject;
    public final PublishSubject<Long> contentUnitId;
    public final PublishSubject<ContentUnit> contentUnit;
    public final PublishSubject<Bitmap> contentUnitImage;
}
