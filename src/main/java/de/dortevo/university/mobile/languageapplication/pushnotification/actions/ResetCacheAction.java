/*
 * Handles the resetCache action by clearing the stored update time of six data areas one after
 * another: API endpoints, subjects, chapters, methods, downloadable types and downloadables.
 * Dependencies come either from the caller or, through the short constructor, from Fi.get. The
 * callback and the push notification observable are handed to BaseAction. handleAction builds one
 * RxJava chain whose steps ignore the previous Boolean and exist only to order the resets. Both of
 * its terminal consumers end by reporting completion through the callback.
 */
package de.dortevo.university.mobile.languageapplication.pushnotification.actions;

import de.dortevo.university.mobile.languageapplication.data.entity.PushNotification;
import de.dortevo.university.mobile.languageapplication.observable.apiendpoints.ApiEndpointsObservable;
import de.dortevo.university.mobile.languageapplication.observable.chapter.ChapterObservable;
import de.dortevo.university.mobile.languageapplication.observable.downloadable.DownloadableObservable;
import de.dortevo.university.mobile.languageapplication.observable.downloadabletypes.DownloadableTypesObservable;
import de.dortevo.university.mobile.languageapplication.observable.methods.MethodsObservable;
import de.dortevo.university.mobile.languageapplication.observable.pushnotification.PushNotificationObservable;
import de.dortevo.university.mobile.languageapplication.observable.subject.SubjectObservable;
import de.dortevo.university.mobile.languageapplication.pushnotification.PushNotificationCallback;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import org.jalvavo.instancefactory.Fi;

public class ResetCacheAction extends BaseAction {

    /**
     * Action key string for this class, exposed as a public constant.
     */
    public static final String ACTION = "resetCache";

    private final ApiEndpointsObservable apiEndpointsObservable;
    private final SubjectObservable subjectObservable;
    private final ChapterObservable chapterObservable;
    private final MethodsObservable methodsObservable;
    private final DownloadableObservable downloadableObservable;
    private final DownloadableTypesObservable downloadableTypesObservable;

    /**
     * Takes only the callback; every other argument is the result of Fi.get for the matching
     * class, all passed on to the full constructor.
     */
    public ResetCacheAction(
            final PushNotificationCallback pushNotificationCallback
    ) {
        this(
                Fi.get(ApiEndpointsObservable.class),
                Fi.get(SubjectObservable.class),
                Fi.get(ChapterObservable.class),
                Fi.get(MethodsObservable.class),
                Fi.get(DownloadableObservable.class),
                Fi.get(DownloadableTypesObservable.class),
                Fi.get(PushNotificationObservable.class),
                pushNotificationCallback
        );
    }

    /**
     * Accepts every dependency explicitly; the push notification observable and the callback go to
     * BaseAction instead of fields here.
     */
    public ResetCacheAction(
            final ApiEndpointsObservable apiEndpointsObservable,
            final SubjectObservable subjectObservable,
            final ChapterObservable chapterObservable,
            final MethodsObservable methodsObservable,
            final DownloadableObservable downloadableObservable,
            final DownloadableTypesObservable downloadableTypesObservable,
            final PushNotificationObservable pushNotificationObservable,
            final PushNotificationCallback pushNotificationCallback
    ) {
        super(
                pushNotificationObservable,
                pushNotificationCallback
        );

        this.apiEndpointsObservable = apiEndpointsObservable;
        this.subjectObservable = subjectObservable;
        this.chapterObservable = chapterObservable;
        this.methodsObservable = methodsObservable;
        this.downloadableObservable = downloadableObservable;
        this.downloadableTypesObservable = downloadableTypesObservable;
    }

    @Override
    protected void handleAction(
            final PushNotification pushNotification
    ) {
        // Local holder for the single chain subscription, so either terminal consumer can dispose
        // it once the chain has finished.
        final CompositeDisposable compositeDisposable = new CompositeDisposable();

        // Each flatMap starts the next reset only after the previous Maybe succeeded, so the
        // resets run strictly in the written order.
        compositeDisposable.add(apiEndpointsObservable
                .resetUpdatedAt()
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                        // Runs only after the endpoint reset succeeded. An error from either of
                        // these first two resets is then replaced by false, so the chapter reset
                        // still starts instead of the whole chain failing.
                        return subjectObservable.resetUpdatedAt();
                    }
                })
                .onErrorResumeWith(Maybe.just(false))
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                        // The same error-to-false fallback follows this step and the next two, so
                        // a failing chapter, methods or downloadable types reset does not stop the
                        // resets after it.
                        return chapterObservable.resetUpdatedAt();
                    }
                })
                .onErrorResumeWith(Maybe.just(false))
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                        return methodsObservable.resetUpdatedAt();
                    }
                })
                .onErrorResumeWith(Maybe.just(false))
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                        return downloadableTypesObservable.resetUpdatedAt();
                    }
                })
                .onErrorResumeWith(Maybe.just(false))
                .flatMap(new Function<Boolean, MaybeSource<Boolean>>() {
                    @Override
                    public MaybeSource<Boolean> apply(final Boolean aBoolean) {
                        // This last reset has no fallback, so an error here reaches the error
                        // consumer below.
                        return downloadableObservable.resetUpdatedAt();
                    }
                })
                .subscribe(
                        new Consumer<Boolean>() {
                            @Override
                            public void accept(final Boolean aBoolean) {
                                // Disposing the local composite releases the finished
                                // subscription. The Boolean is ignored, so completion is reported
                                // no matter which earlier resets were replaced by false.
                                compositeDisposable.dispose();

                                pushNotificationCallback.executed();
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable throwable) {
                                // The failure path ends exactly like the success path: the
                                // subscription is released and the callback is told the action
                                // ran, while the throwable itself is not passed on.
                                compositeDisposable.dispose();

                                pushNotificationCallback.executed();
                            }
                        }
                )
        );
    }

}
