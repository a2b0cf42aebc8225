/*
 * Exposes methods to web page script through @JavascriptInterface and reports the results to the
 * Android side through PublishSubjects. handleScoreRequest turns a request into a final score
 * result using the stored slideshow type, so setSlideshowType has to be called before scoring.
 * handleScreenCapture decodes a Base64 JPEG, saves it under screenshots, copies it to a share.jpeg
 * file and emits that copy's path. Subscriptions for that screenshot work are kept in a
 * CompositeDisposable that cleanup clears.
 */
package de.dortevo.university.mobile.languageapplication.ui.consumer.unpublished;

import android.webkit.JavascriptInterface;

import com.dortevo.university.statistic.core.dto.SlideshowScoreResult;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.dortevo.university.mobile.languageapplication.data.tools.LrsProgressTracking;
import de.dortevo.university.mobile.languageapplication.observable.assets.AssetsObservable;
import de.dortevo.university.mobile.languageapplication.ui.util.DatesKt;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.jalvavo.instancefactory.Fi;

public class JavaScriptInterface {
    /**
     * Null until setSlideshowType is called, and passed as is to
     * LrsProgressTracking.getFinalResult.
     */
    private String slideshowType;

    /**
     * Emits the numeric id parsed from handleLoadError's string argument.
     */
    public final PublishSubject<Long> slideshowLoadError;
    public final PublishSubject<String> screenshot;
    /**
     * Only ever emits true, and only when a result with a non-zero scaled score is computed.
     */
    public final PublishSubject<Boolean> resultIsShown;

    private final AssetsObservable assetsObservable;

    /**
     * Holds the screenshot subscriptions so cleanup can dispose any that are still pending.
     */
    private final CompositeDisposable compositeDisposable;

    public JavaScriptInterface(final AssetsObservable assetsObservable) {
        super();
        this.assetsObservable = assetsObservable;

        slideshowLoadError = PublishSubject.create();
        screenshot = PublishSubject.create();
        resultIsShown = PublishSubject.create();

        compositeDisposable = new CompositeDisposable();
    }
    public JavaScriptInterface() {
        this(
                Fi.get(AssetsObservable.class)
        );
    }

    public void setSlideshowType(final String slideshowType) {
        this.slideshowType = slideshowType;
    }

    /**
     * Returns the result serialized by Jackson, or "{}" when serialization throws; a scaled score
     * of 0 still returns a result but does not emit resultIsShown.
     */
    @JavascriptInterface
    public String handleScoreRequest(final String request) {
        SlideshowScoreResult result = LrsProgressTracking.getFinalResult(request, slideshowType);

        if (result != null && result.getScaledScore() != 0) {
            resultIsShown.onNext(true);
        }

        try {
            return new ObjectMapper().writeValueAsString(result);
        } catch (JsonProcessingException e) {
            return "{}";
        }
    }

    /**
     * Long.parseLong throws NumberFormatException for input that is not a decimal long, so "42"
     * emits 42 but "abc" emits nothing and throws back to the caller.
     */
    @JavascriptInterface
    public void handleLoadError(final String id) {
        slideshowLoadError.onNext(Long.parseLong(id));
    }

    @JavascriptInterface
    public void handleScreenCapture(final String content) {
        try {
            // Strips a JPEG data-URL prefix if present, then decodes the rest as Base64 before
            // saving it with a date-stamped .jpeg name.
            byte[] decodedBytes = Base64.decodeBase64(content.replace("data:image/jpeg;base64,", ""));
            subscription(
                    assetsObservable.persistAsset(decodedBytes, "/screenshots/", DatesKt.dateToString(new Date(), true, ".") + ".jpeg")
                            .flatMap(new Function<String, MaybeSource<String>>() {
                                @Override
                                public MaybeSource<String> apply(final String path) throws Exception {
                                    String[] parts = path.split("/");
                                    String fileName = parts[parts.length - 1];

                                    // Replaces "/screenshots/" with "/" and the file name with
                                    // share.jpeg, so ".../files/screenshots/x.jpeg" becomes
                                    // ".../files/share.jpeg" and each capture overwrites the
                                    // previous share copy.
                                    File outputFile = new File(
                                            path
                                                    .replace("/screenshots/", "/")
                                                    .replace(parts[parts.length - 1], "share.jpeg")
                                    );

                                    InputStream in = null;
                                    OutputStream out = null;
                                    try {
                                        in = new FileInputStream(new File(path));
                                        out = new FileOutputStream(outputFile);

                                        byte[] buffer = new byte[1024];
                                        int read;
                                        // Copies in 1024-byte chunks until read returns no more
                                        // bytes; the finally block closes both streams even if a
                                        // read or write throws.
                                        while ((read = in.read(buffer)) > 0) {
                                            out.write(buffer, 0, read);
                                        }

                                    } finally {
                                        if (in != null) {
                                            in.close();
                                        }
                                        if (out != null) {
                                            out.close();
                                        }
                                    }

                                    return Maybe.just(outputFile.getAbsolutePath());
                                }
                            })
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(final String path) {
                                    screenshot.onNext(path);
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(final Throwable throwable) {
                                }
                            })
            );

        } catch (Exception e) {
        }
    }

    /**
     * clear disposes every pending subscription but leaves the container usable, so later captures
     * still work after cleanup.
     */
    public void cleanup() {
        compositeDisposable.clear();
    }

    /**
     * Adds to the composite so cleanup can dispose it.
     */
    protected void subscription(final Disposable disposable) {
        compositeDisposable.add(disposable);
    }
}
