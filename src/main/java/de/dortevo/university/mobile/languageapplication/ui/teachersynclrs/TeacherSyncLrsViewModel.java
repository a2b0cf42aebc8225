/*
 * Drives an LRS progress upload for a teacher screen: start restarts the uploader and relays its
 * progress values to the view, while syncing and errors flag the status of the run. The progress
 * values -1 and -2 are end markers that switch syncing off, and -2 also raises errors. Without a
 * network connection, start only shows a warning and publishes nothing else.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachersynclrs;

import android.annotation.SuppressLint;

import androidx.appcompat.app.AppCompatActivity;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.lrs.LrsProgressUploader;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.io.Serializable;
import java.util.Map;

import org.jalvavo.instancefactory.Fi;

@SuppressLint ("CheckResult")
public class TeacherSyncLrsViewModel extends BaseViewModel {
    private final LrsProgressUploader lrsProgressUploader;
    private Disposable uploadSubscription;

    public final PublishSubject<String> state;
    public final PublishSubject<Class<? extends AppCompatActivity>> next;
    public final PublishSubject<Map<String, Serializable>> redirectParameters;
    public final PublishSubject<Float> progress;
    public final PublishSubject<Boolean> syncing;
    public final PublishSubject<Boolean> errors;

    public TeacherSyncLrsViewModel(
            final LrsProgressUploader lrsProgressUploader
    ) {
        this.lrsProgressUploader = lrsProgressUploader;

        this.state = PublishSubject.create();
        this.next = PublishSubject.create();
        this.redirectParameters = PublishSubject.create();
        this.progress = PublishSubject.create();
        this.syncing = PublishSubject.create();
        this.errors = PublishSubject.create();
    }

    public TeacherSyncLrsViewModel() {
        this(
                Fi.get(LrsProgressUploader.class)
        );
    }

    public void initialize() {
        this.state.onNext("loading");

        this.state.onNext("ready");
    }

    // Resets progress to 0, syncing to true and errors to false before starting, so a repeated
    // start shows a fresh run.
    public void start() {
        if (this.isOnline()) {
            this.progress.onNext(0f);
            this.syncing.onNext(true);
            this.errors.onNext(false);

            // Disposes the listener from an earlier start, so repeated starts do not each forward
            // the same progress values.
            if (this.uploadSubscription != null) {
                this.uploadSubscription.dispose();
            }

            // Restarts the upload through the uploader, then listens to its progress stream.
            this.lrsProgressUploader.retry();

            this.subscription(
                    this.uploadSubscription = this.lrsProgressUploader.progress.subscribe(
                            new Consumer<Float>() {
                                @Override
                                public void accept(Float aFloat) {
                                    // Every value, end markers included, is forwarded before the
                                    // checks, so the view also sees -1 or -2; e.g. -2 publishes
                                    // -2, then syncing false, then errors true.
                                    progress.onNext(aFloat);

                                    // -1 ends the sync, -2 ends it with an error
                                    if (Float.compare(aFloat, -1.0f) == 0) {
                                        stop();
                                    } else if (Float.compare(aFloat, -2.0f) == 0) {
                                        stop();
                                        errors.onNext(true);
                                    }
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    // A stream error ends the run the same way as -1, without
                                    // setting errors.
                                    stop();
                                }
                            }
                    )
            );
        } else {
            this.messages.top.warning.onNext(new ParameterizedMessage(R.string.teacher_sync_lrs_requires_network));
        }
    }

    // Only publishes syncing false; the progress listener stays subscribed until the next start
    // disposes it.
    public void stop() {
        this.syncing.onNext(false);
    }
}
