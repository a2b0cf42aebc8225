/*
 * Downloads what one chapter's content units need offline, in a fixed chain: fetch the active
 * user, request slideshow types, make sure every zipped content asset is stored locally, then
 * fetch preview images. Each stage starts the next from its success callback, so the stages run
 * strictly in that order, and the user saved by the first stage is read by the slideshow request.
 * Every subscription goes into one CompositeDisposable, which doStop clears to abandon whatever
 * stage is running. Progress and the final complete or fail status go out through the inherited
 * notify methods.
 */
package de.dortevo.university.mobile.languageapplication.download;

import android.graphics.Bitmap;

import de.dortevo.university.mobile.languageapplication.data.entity.ContentUnit;
import de.dortevo.university.mobile.languageapplication.data.entity.SlideshowType;
import de.dortevo.university.mobile.languageapplication.data.entity.User;
import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.observable.ExceptionChecker;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.NoSpaceLeftOnDeviceException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.PersistAssetException;
import de.dortevo.university.mobile.languageapplication.observable.slideshowtype.SlideshowTypeObservable;
import de.dortevo.university.mobile.languageapplication.observable.user.UserObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jalvavo.instancefactory.Inject;
import org.jalvavo.instancefactory.InstanceFactory;
import org.jalvavo.instancefactory.ManualInjectOnly;

@ManualInjectOnly
public class ChapterDownloader extends Downloader {


    /**
     * Assigned by InstanceFactory.inject in the constructor; the null initializer only satisfies
     * the final declaration.
     */
    @Inject
    private final UserObservable userObservable = null;

    @Inject
    private final AssetsObservable assetsObservable = null;

    @Inject
    private final SlideshowTypeObservable slideshowTypeObservable = null;


    /**
     * Saved in doStart before download runs and passed on to the slideshow type request.
     */
    private User user;


    protected final List<ContentUnit> contentUnits;


    /**
     * Collects every subscription this downloader opens, so doStop can drop them all at once.
     */
    private final CompositeDisposable compositeDisposable;


    public ChapterDownloader(final String title, final List<ContentUnit> contentUnits) {
        super(title);

        this.contentUnits = contentUnits;
        this.compositeDisposable = new CompositeDisposable();

        // Runs after the superclass constructor has built the UI and state machine, so the
        // injected observables are still null during that constructor.
        InstanceFactory.inject(this);
    }

    /**
     * Same as the other constructor, but the caller chooses the UI and state machine classes that
     * the base class instantiates.
     */
    public ChapterDownloader(final String title, final List<ContentUnit> contentUnits, final Class<? extends DownloaderUi> uiClass, final Class<? extends DownloaderStateMachine> stateMachineClass) {
        super(title, uiClass, stateMachineClass);

        this.contentUnits = contentUnits;
        this.compositeDisposable = new CompositeDisposable();

        InstanceFactory.inject(this);
    }


    @Override
    public void cancel() {
        // Only reports STATUS_CANCEL and leaves the subscriptions running; in DownloadKeeper that
        // status triggers disconnect, whose stop call reaches doStop and clears them.
        this.notifyCancel();
    }

    @Override
    protected void doStart() {
        // doOnSuccess stores the user before the success consumer calls download, so later stages
        // can read it. An empty result, meaning no active user, reaches the completion Action and
        // fails the download, just as an error does.
        this.subscription(
                userObservable.fetchActive()
                    .doOnSuccess(new Consumer<User>() {
                        @Override
                        public void accept(final User user) {
                            ChapterDownloader.this.user = user;
                        }
                    })
                    .subscribe(
                            new Consumer<User>() {

                                @Override
                                public void accept(final User user) {
                                    ChapterDownloader.this.download();
                                }
                            },
                            new Consumer<Throwable>() {

                                @Override
                                public void accept(final Throwable error) {
                                    ChapterDownloader.this.notifyFail();
                                }
                            },
                            new Action() {

                                @Override
                                public void run() {
                                    ChapterDownloader.this.notifyFail();
                                }
                            }
                    )
        );
    }

    @Override
    protected void doStop() {
        // clear disposes the collected subscriptions but keeps the container usable, so a later
        // start can add new ones.
        this.compositeDisposable.clear();
    }


    private void download() {
        this.notifyInitializing();

        downloadKeywords();
    }

    /**
     * Has no work of its own and goes straight on to the slideshow types.
     */
    private void downloadKeywords() {
        downloadSlideshowTypes();
    }

    private void downloadSlideshowTypes() {
        // Null slideshow ids are skipped and duplicates are kept, so units with ids 4, null and 4
        // give the list [4, 4].
        List<Long> slideshowTypeIds = new ArrayList<>();
        for (ContentUnit iterate : contentUnits) {
            if (iterate.slideshowId != null) {
                slideshowTypeIds.add(iterate.slideshowId);
            }
        }

        // With no ids the request is skipped entirely and the zipped content stage starts at once.
        if (slideshowTypeIds.size() > 0) {
            // The fetched types are not used here; success and error both continue to the zipped
            // content, so a slideshow failure never fails the chapter.
            this.subscription(
                    slideshowTypeObservable.fetchAll(user, slideshowTypeIds)
                            .subscribe(
                                    new Consumer<List<SlideshowType>>() {
                                        @Override
                                        public void accept(final List<SlideshowType> slideshowTypes) {
                                            downloadZippedContentUrls();
                                        }
                                    },
                                    new Consumer<Throwable>() {
                                        @Override
                                        public void accept(final Throwable throwable) {
                                            // continue downloading
                                            downloadZippedContentUrls();
                                        }
                                    }
                            )
            );
        } else {
            downloadZippedContentUrls();
        }
    }

    private void downloadZippedContentUrls() {
        // Shared by all per-unit chains and counts finished units for progress, independent of
        // which unit finishes.
        final AtomicInteger index = new AtomicInteger(0);

        List<Maybe<String>> assets = new ArrayList<>();
        for (final ContentUnit iterate : contentUnits) {
            assets.add(
                    assetsObservable.assetExists(iterate.zippedContentUrl)
                            .flatMap(new Function<Boolean, MaybeSource<String>>() {
                                @Override
                                public MaybeSource<String> apply(final Boolean exists) throws Exception {
                                    // A missing asset is persisted with retries; an existing one
                                    // resolves straight to its offline path without a download.
                                    if (!exists) {
                                        return assetsObservable.persistAssetAndRetry(iterate.zippedContentUrl);
                                    } else {
                                        return Maybe.just(Assets.offlineAssetPath(iterate.zippedContentUrl));
                                    }
                                }
                            })
                            .doOnSuccess(new Consumer<String>() {
                                @Override
                                public void accept(final String asset) {
                                    // With 3 units, the second success reports
                                    // notifyDownloading(2, 3), which the base class turns into
                                    // about 66.7 percent.
                                    ChapterDownloader.this.notifyDownloading(index.incrementAndGet(), contentUnits.size());
                                }
                            })
            );
        }
        // Maybe.concat subscribes to the units one after another, and a unit whose Maybe completes
        // empty adds nothing to the list.
        this.subscription(
                Maybe.concat(assets)
                        .toList()
                        .subscribe(
                                new Consumer<List<String>>() {

                                    @Override
                                    public void accept(final List<String> assets) {
                                        // The size check catches any unit that produced no path: 5
                                        // units and 4 paths fail the chapter. An empty unit list
                                        // gives 0 equals 0 and goes on.
                                        if (assets.size() == contentUnits.size()) {
                                            downloadPreviewImageAssets();
                                        } else {
                                            ChapterDownloader.this.notifyFail();
                                        }
                                    }
                                },
                                new Consumer<Throwable>() {

                                    @Override
                                    public void accept(final Throwable error) {
                                        // Notification code 3 is published for a no-space error
                                        // and the error itself for a persist error; other errors
                                        // only fail the download.
                                        if (ExceptionChecker.isLast(error, NoSpaceLeftOnDeviceException.class)) {
                                            notification(3);
                                        } else if (ExceptionChecker.isLast(error, PersistAssetException.class)) {
                                            exception(error);
                                        }
                                        ChapterDownloader.this.notifyFail();
                                    }
                                }
                        )
        );
    }

    /**
     * Only units with a positive preview image id are fetched; with none, concat of an empty list
     * yields an empty list and the chapter completes immediately.
     */
    private void downloadPreviewImageAssets() {
        List<Maybe<Bitmap>> assets = new ArrayList<>();
        for (ContentUnit iterate : contentUnits) {
            if (iterate.previewImageId != null && iterate.previewImageId > 0) {
                assets.add(assetsObservable.fetchAssetAndRetry(iterate.previewImageId));
            }
        }
        this.subscription(
                Maybe.concat(assets)
                        .toList()
                        .subscribe(
                                new Consumer<List<Bitmap>>() {

                                    @Override
                                    public void accept(final List<Bitmap> assets) {
                                        // The bitmaps are discarded; reaching this point only
                                        // means that every fetch succeeded or completed empty.
                                        ChapterDownloader.this.notifyComplete();
                                    }
                                },
                                new Consumer<Throwable>() {

                                    @Override
                                    public void accept(final Throwable error) {
                                        if (ExceptionChecker.isLast(error, NoSpaceLeftOnDeviceException.class)) {
                                            // Same error mapping as the zipped content stage: code
                                            // 3 for no space, the error itself for a persist
                                            // failure, and a fail status in every case.
                                            notification(3);
                                        } else if (ExceptionChecker.isLast(error, PersistAssetException.class)) {
                                            exception(error);
                                        }
                                        ChapterDownloader.this.notifyFail();
                                    }
                                }
                        )
        );
    }


    /**
     * Every subscription goes through here, so doStop can reach it.
     */
    private void subscription(final Disposable disposable) {
        this.compositeDisposable.add(disposable);
    }


}
