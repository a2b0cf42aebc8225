/*
 * Tries to repair an invalid content unit and then leave this screen. When online, it fetches the
 * unit, logs it, deletes it, and fetches it again by id and chapter, then navigates to the
 * activity ContentManager picks. If the refetch fails with ContentUnitUndefinedException as the
 * last cause, it stores the earlier copy back. The steps share the unit from the first fetch
 * through an AtomicReference and the id through a field. Progress is published as the state
 * strings "loading", "navigate" and "error", with the target activity and its parameters pushed
 * before "navigate".
 */
package de.dortevo.university.mobile.languageapplication.ui.invalidcontentunit;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.management.ContentManager;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.contentunit.ContentUnitObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.ContentUnitUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;

import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jalvavo.instancefactory.Inject;
import org.jalvavo.instancefactory.InstanceFactory;

public class InvalidContentUnitViewModel extends BaseViewModel {
    /**
     * These final fields are declared null and are only filled by InstanceFactory.inject(this) in
     * the constructor, so they must not be read before that call.
     */
    @Inject
    private final ContentManager contentManager = null;
    @Inject
    private final CrashlyticsManager crashlyticsManager = null;

    @Inject
    private final UserObservable userObservable = null;
    @Inject
    private final ContentUnitObservable contentUnitObservable = null;

    private ContentUnit passedContentUnit;
    /**
     * Set only on the online path and read by the second flatMap for the refetch.
     */
    private long contentUnitId;

    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Map<String, Serializable>> navigateParameters;

    public InvalidContentUnitViewModel() {
        super();
        // Injection runs before any method that uses the managers or observables can be called.
        InstanceFactory.inject(this);

        state = PublishSubject.create();
        next = PublishSubject.create();
        navigateParameters = PublishSubject.create();
    }

    /**
     * The passed unit must be non-null, since only its id drives the repair; the object itself is
     * only kept in passedContentUnit.
     */
    public void initialize(final ContentUnit _passedContentUnit) {
        passedContentUnit = _passedContentUnit;
        initialize(passedContentUnit.id);
    }

    /**
     * Offline, it goes straight to "error" without fetching, deleting or changing contentUnitId.
     */
    public void initialize(final long _contentUnitId) {
        if (isOnline()) {
            state.onNext("loading");
            contentUnitId = _contentUnitId;
            // The anonymous consumers can only capture effectively final locals, so this reference
            // carries the first fetched unit to the refetch (its chapterId) and to the restore on
            // failure.
            AtomicReference<ContentUnit> atomicContentUnit = new AtomicReference<>();
            subscription(
                    contentUnitObservable.fetch(_contentUnitId, null)
                            .flatMap(new Function<ContentUnit, MaybeSource<ContentUnit>>() {
                                @Override
                                public MaybeSource<ContentUnit> apply(ContentUnit contentUnit) {
                                    atomicContentUnit.set(contentUnit);
                                    crashlyticsManager.logException(
                                            new InvalidContentLocatedException(contentUnit),
                                            InvalidContentUnitActivity.class.getCanonicalName()
                                    );
                                    // The unit emitted by delete is not used later; the next step
                                    // reads the id field and the saved reference instead.
                                    return contentUnitObservable.delete(contentUnit);
                                }
                            })
                            .flatMap(new Function<ContentUnit, MaybeSource<ContentUnit>>() {
                                @Override
                                public MaybeSource<ContentUnit> apply(ContentUnit contentUnit) {
                                    // If delete completes empty, this step and navigate are
                                    // skipped and state stays "loading".
                                    return contentUnitObservable.fetch(contentUnitId,
                                            atomicContentUnit.get().chapterId);
                                }
                            })
                            .subscribe(new Consumer<ContentUnit>() {
                                @Override
                                public void accept(ContentUnit contentUnit) {
                                    navigate(contentUnit);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    // Only a ContentUnitUndefinedException at the end of the cause
                                    // chain triggers the restore, which puts back the unit deleted
                                    // earlier. Both outcomes of store are ignored.
                                    if (ExceptionChecker.isLast(throwable,
                                            ContentUnitUndefinedException.class)) {
                                        subscription(contentUnitObservable
                                                .store(atomicContentUnit.get())
                                                .subscribe(new Consumer<ContentUnit>() {
                                                    @Override
                                                    public void accept(ContentUnit contentUnit) {
                                                        // NOTE: intentionally left blank
                                                    }
                                                }, new Consumer<Throwable>() {
                                                    @Override
                                                    public void accept(Throwable throwable) {
                                                        // NOTE: intentionally left blank
                                                    }
                                                }));
                                    }
                                    // NOTE: any possible exception can be ignored
                                    navigate(null);
                                }
                            })
            );
        } else {
            state.onNext("error");
        }
    }

    /**
     * There are two outcomes. A non-null unit whose activity is neither null nor this screen logs
     * "fixed", publishes parameters and the target, then "navigate". Anything else logs "remains"
     * and publishes "error".
     */
    private void navigate(final ContentUnit _contentUnit) {
        if (_contentUnit != null) {
            Class nextActivity = contentManager
                    .getContentActivity(_contentUnit);
            // NOTE: it should not be null but if it will be we need to fall aside
            if (nextActivity != null && nextActivity
                    != InvalidContentUnitActivity.class) {
                crashlyticsManager.logException(
                        new InvalidContentFixedException(_contentUnit),
                        InvalidContentUnitActivity.class.getCanonicalName()
                );
                // The keys are contentUnit, contentUnitId (the id boxed as a Long) and title.
                // ContentUnit must be Serializable to fit this map's value type.
                navigateParameters.onNext(new HashMap<String, Serializable>() {
                    {
                        put("contentUnit", _contentUnit);
                        put("contentUnitId", _contentUnit.id);
                        put("title", _contentUnit.title);
                    }
                });
                // The target class is pushed before "navigate", so an observer reacting to the
                // state already has the class and parameters.
                next.onNext(nextActivity);
                state.onNext("navigate");
            } else {
                crashlyticsManager.logException(
                        new InvalidContentRemainsException(_contentUnit),
                        InvalidContentUnitActivity.class.getCanonicalName()
                );
                state.onNext("error");
            }
        } else {
            crashlyticsManager.logException(
                    new InvalidContentRemainsException(null),
                    InvalidContentUnitActivity.class.getCanonicalName()
            );
            state.onNext("error");
        }
    }
}
