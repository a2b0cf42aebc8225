/*
 * Loads a PDF for a document screen and reports its location through reactive subjects. initialize
 * pushes the content type and URL given by the caller. downloadPdf asks AssetsObservable to
 * persist the asset at a URL. A produced path goes straight to pdfUrl. On an error, or on
 * completion without a path, it checks whether the asset already exists offline and emits either
 * its offline path or a failure flag.
 */
package de.dortevo.university.mobile.languageapplication.ui.document;

import de.dortevo.university.mobile.languageapplication.data.tools.Assets;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;

import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import org.jalvavo.instancefactory.Fi;

public class DocumentViewModel extends BaseViewModel {
    private final AssetsObservable assetsObservable;

    /**
     * These PublishSubjects keep no values, so a view sees what initialize pushes only if it
     * subscribes before that call.
     */
    public final PublishSubject<String> url;
    public final PublishSubject<String> contentType;

    /**
     * pdfUrl gets either the path from persistAsset or Assets.offlineAssetPath(url), and
     * pdfLoadingFailed only ever gets true.
     */
    public final PublishSubject<String> pdfUrl;
    public final PublishSubject<Boolean> pdfLoadingFailed;

    public DocumentViewModel(AssetsObservable _assetsObservable) {
        super();

        assetsObservable = _assetsObservable;

        url = PublishSubject.create();
        contentType = PublishSubject.create();

        pdfUrl = PublishSubject.create();
        pdfLoadingFailed = PublishSubject.create();
    }

    public DocumentViewModel() {
        this(Fi.get(AssetsObservable.class));
    }

    /**
     * The content type is emitted before the URL, so an observer of both already has the type when
     * the URL arrives.
     */
    public void initialize(String _contentType, String _url) {
        contentType.onNext(_contentType);
        url.onNext(_url);
    }

    /**
     * Inside this method url is the String parameter, which shadows the url subject field, so the
     * offline fallbacks look up the downloaded address and not the subject.
     */
    public void downloadPdf(String url) {
        subscription(
                assetsObservable.persistAsset(url)
                        .doOnEvent(new BiConsumer<String, Throwable>() {
                            @Override
                            public void accept(String path, Throwable throwable) {
                                // doOnEvent sees every terminal event. This branch acts only when
                                // no path was produced without an error; errors reach the error consumer.
                                if (path == null && throwable == null) {
                                    // Completion without a value is handled the same way as an
                                    // error: use an existing offline copy if there is one,
                                    // otherwise report failure.
                                    subscription(
                                            assetsObservable.assetExists(url)
                                                    .subscribe(new Consumer<Boolean>() {
                                                        @Override
                                                        public void accept(Boolean success) throws Exception {
                                                            if (success) {
                                                                pdfUrl.onNext(Assets.offlineAssetPath(url));
                                                            } else {
                                                                pdfLoadingFailed.onNext(true);
                                                            }
                                                        }
                                                    })
                                    );
                                }
                            }
                        })
                        .subscribe(new Consumer<String>() {
                            @Override
                            public void accept(String path) throws Exception {
                                // The path here is whatever persistAsset produced, which may
                                // differ from Assets.offlineAssetPath(url).
                                pdfUrl.onNext(path);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // A failed persist is not final: an earlier download of the same
                                // URL still lets the PDF open from its offline path.
                                subscription(
                                        assetsObservable.assetExists(url)
                                                .subscribe(new Consumer<Boolean>() {
                                                    @Override
                                                    public void accept(Boolean success) throws Exception {
                                                        if (success) {
                                                            pdfUrl.onNext(Assets.offlineAssetPath(url));
                                                        } else {
                                                            pdfLoadingFailed.onNext(true);
                                                        }
                                                    }
                                                })
                                );
                            }
                        })
        );
    }
}
