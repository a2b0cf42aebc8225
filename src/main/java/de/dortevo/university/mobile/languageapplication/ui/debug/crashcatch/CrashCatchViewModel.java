/*
 * Backs the screen shown after a caught crash. It looks at the last line of the activity log and
 * either lowers the mountain rendering quality or sends the error details and log to crash
 * reporting. initialize() does this inside a Maybe chain, waits one second, and then emits "ready"
 * on state.
 */
package de.dortevo.university.mobile.languageapplication.ui.debug.crashcatch;

import android.content.Context;

import de.dortevo.university.mobile.languageapplication.management.ApplicationContext;
import de.dortevo.university.mobile.languageapplication.management.CrashlyticsManager;
import de.dortevo.university.mobile.languageapplication.management.localpreference.OptimizationPreferenceManager;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalvavo.instancefactory.Fi;

@SuppressWarnings("SpellCheckingInspection")
public class CrashCatchViewModel extends BaseViewModel {
    //<editor-fold desc="Data">

    private final WeakReference<Context> context;
    private final OptimizationPreferenceManager optimizationPreferenceManager;
    private final CrashlyticsManager crashlyticsManager;

    public final PublishSubject<String> state;
    //</editor-fold>
    //<editor-fold desc="Construction">

    public CrashCatchViewModel() {
        // The context is held weakly so this view model does not keep it from being collected.
        this.context = new WeakReference<>(Fi.get(ApplicationContext.class));
        this.optimizationPreferenceManager = Fi.get(OptimizationPreferenceManager.class);
        this.crashlyticsManager = Fi.get(CrashlyticsManager.class);

        this.state = PublishSubject.create();
    }
    //</editor-fold>
    //<editor-fold desc="Contracts">

    public void initialize(final String errorDetails, final String activityLog) {
        subscription(
                Maybe.just(activityLog)
                .flatMap(new Function<String, MaybeSource<Integer>>() {
                    @Override
                    public MaybeSource<Integer> apply(final String activityLog) {
                        // split drops trailing empty strings, so a log ending in a newline still
                        // ends with its last real line. For example,
                        // "MainActivity\nLevelSelectActivity\n" gives two entries, and the last
                        // one is "LevelSelectActivity".
                        List<String> logArr = Arrays.asList(activityLog.split("\n"));
                        if (logArr.size() > 0) {
                            // a crash on the level select screen lowers the mountain rendering quality
                            if (logArr.get(logArr.size() - 1).contains("LevelSelectActivity")) {
                                // This Maybe's value takes the place of -1, but the final consumer
                                // ignores the value either way.
                                return optimizationPreferenceManager.degradeMountainPerformance();
                            } else {
                                // Any other last screen is reported to crash reporting instead,
                                // and nothing is degraded.
                                crashCatchV1Exception(errorDetails, activityLog);
                            }
                        }

                        // -1 only gives the chain a success value, so the delay and "ready" still
                        // follow.
                        return Maybe.just(-1);
                    }
                })
                .delay(1, TimeUnit.SECONDS)
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(final Integer performance) {
                        // Runs after the one-second delay, on the computation scheduler that delay
                        // uses by default. If degradeMountainPerformance() completes empty,
                        // "ready" is never emitted.
                        state.onNext("ready");
                    }
                }));
    }
    //</editor-fold>
    //<editor-fold desc="Helpers">

    private void crashCatchV1Exception(final String errorDetails, final String activityLog) {
        // The error details become the exception message with the class's prefix, and the full
        // activity log goes along as a separate string.
        crashlyticsManager.logException(new CrashCatchLogException(errorDetails),
                "activityLog = " + activityLog);
    }
    //</editor-fold>
}
