/*
 * Holds the teacher's mesh autorun settings for a screen. initialize loads them, and the setter
 * methods record edits in fields. saveSettings copies the edits into the loaded MeshSettings,
 * stores it and reschedules the alarms. Results reach the view through PublishSubjects. state
 * carries "loading", "ready", "error" or "complete", canSave says whether any edit differs from
 * the loaded settings, and meshSettings and triggerAt publish the values. Edits only count after
 * initialize has loaded settings; until then canSave stays false.
 */
package de.dortevo.university.mobile.languageapplication.ui.teachermeshsettings;

import de.dortevo.university.mobile.languageapplication.R;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;
import de.dortevo.university.mobile.languageapplication.observable.mesh.MeshObservable;
import de.dortevo.university.mobile.languageapplication.ui.BaseViewModel;
import de.dortevo.university.mobile.languageapplication.ui.publishable.ParameterizedMessage;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Date;

import org.jalvavo.instancefactory.Fi;

public class TeacherMeshSettingsViewModel extends BaseViewModel {
    /**
     * PublishSubjects replay nothing, so the view must subscribe before initialize or it misses
     * the loaded values.
     */
    public final PublishSubject<String> state;
    public final PublishSubject<Boolean> canSave;
    public final PublishSubject<MeshSettings> meshSettings;
    public final PublishSubject<TriggerAt> triggerAt;
    public final PublishSubject<String> focus;

    private final MeshObservable meshObservable;
    private final MeshScheduler meshScheduler;

    /**
     * The last loaded or stored settings and the baseline that validateCanSave compares the edit
     * fields against. It is null until the fetch succeeds.
     */
    private MeshSettings currentMeshSettings;
    private boolean autorunAsServer;
    private boolean whitelistEnabled;
    private boolean autorunEnabled;
    /**
     * The edited autorun time. A value of -1 in hour or minute makes setSchedulers skip
     * scheduling.
     */
    private int hour;
    private int minute;
    /**
     * The same time as hour and minute, kept for working out the next alarm date.
     */
    private TriggerAt toTriggerAt;

    public TeacherMeshSettingsViewModel(final MeshObservable meshObservable,
                                        final MeshScheduler meshScheduler) {
        this.meshObservable = meshObservable;
        this.meshScheduler = meshScheduler;
        this.state = PublishSubject.create();
        this.canSave = PublishSubject.create();
        this.meshSettings = PublishSubject.create();
        this.triggerAt = PublishSubject.create();
        this.focus = PublishSubject.create();
    }

    public TeacherMeshSettingsViewModel() {
        this(
                Fi.get(MeshObservable.class),
                Fi.get(MeshScheduler.class)
        );
    }

    public void initialize() {
        // Announces loading before the fetch starts. The success path ends in ready and the
        // failure path in error.
        state.onNext("loading");
        subscription(meshObservable
                .fetchSettings()
                .subscribe(
                        new Consumer<MeshSettings>() {
                            @Override
                            public void accept(MeshSettings meshSettings) {
                                // Keeps the fetched object itself as the baseline; saveSettings
                                // later changes this same instance.
                                currentMeshSettings = meshSettings;

                                autorunAsServer = meshSettings.autorunAsServer;
                                whitelistEnabled = meshSettings.whitelistEnabled;
                                autorunEnabled = meshSettings.autorunEnabled;
                                hour = meshSettings.autorunAtHours;
                                minute = meshSettings.autorunAtMinutes;
                                toTriggerAt = new TriggerAt(hour, minute);

                                // ready is emitted before the values, so the view sees the state
                                // change first.
                                state.onNext("ready");

                                // Qualified with the outer class because the parameter
                                // meshSettings hides the subject field.
                                TeacherMeshSettingsViewModel.this.meshSettings.onNext(meshSettings);
                                triggerAt.onNext(new TriggerAt(hour, minute));
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // After a failed fetch currentMeshSettings stays null, so canSave
                                // remains false and saveSettings only returns to ready.
                                messages.top.error.onNext(
                                        new ParameterizedMessage(R.string.teacher_mesh_settings_store_error)
                                );
                                state.onNext("error");
                            }
                        }
                )
        );
    }

    public void saveSettings() {
        state.onNext("loading");
        // validateCanSave also emits canSave. It returns false when nothing changed or nothing was
        // loaded, which sends state straight back to ready.
        if (validateCanSave()) {
            // Snapshot of the stored values, kept as finals so the error callback can roll the
            // shared object back.
            final int previousHours = currentMeshSettings.autorunAtHours;
            final int previousMinutes = currentMeshSettings.autorunAtMinutes;
            final boolean previousAutorunAsServer = currentMeshSettings.autorunAsServer;
            final boolean previousWhitelistEnabled = currentMeshSettings.whitelistEnabled;
            final boolean previousAutorunEnabled = currentMeshSettings.autorunEnabled;
            // Writes the edits into the baseline before storing, so after a save validateCanSave
            // finds no difference.
            currentMeshSettings.autorunAtHours = hour;
            currentMeshSettings.autorunAtMinutes = minute;
            currentMeshSettings.autorunAsServer = autorunAsServer;
            currentMeshSettings.whitelistEnabled = whitelistEnabled;
            currentMeshSettings.autorunEnabled = autorunEnabled;

            subscription(meshObservable
                    .storeSettings(currentMeshSettings)
                    .subscribe(
                            new Consumer<MeshSettings>() {
                                @Override
                                public void accept(MeshSettings meshSettings) {
                                    // Alarms are rescheduled only after the store succeeds, so a
                                    // failed save leaves the earlier alarms in place.
                                    setSchedulers();

                                    messages.top.success.onNext(
                                            new ParameterizedMessage(R.string.teacher_mesh_settings_store_success)
                                    );
                                    state.onNext("complete");
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    // Restores the baseline but keeps the edit fields, so
                                    // validateCanSave then sees the unsaved edits, makes canSave
                                    // true again, and the user can retry.
                                    currentMeshSettings.autorunAtHours = previousHours;
                                    currentMeshSettings.autorunAtMinutes = previousMinutes;
                                    currentMeshSettings.autorunAsServer = previousAutorunAsServer;
                                    currentMeshSettings.whitelistEnabled = previousWhitelistEnabled;
                                    currentMeshSettings.autorunEnabled = previousAutorunEnabled;
                                    validateCanSave();

                                    messages.top.error.onNext(
                                            new ParameterizedMessage(R.string.teacher_mesh_settings_store_error)
                                    );
                                    state.onNext("error");
                                }
                            }
                    )
            );
        } else {
            state.onNext("ready");
        }
    }

    public void autorunAsServer(final boolean value) {
        autorunAsServer = value;
        // Each setter emits canSave again. Example: with autorunEnabled loaded as false, setting
        // true emits true, and setting false again emits false.
        validateCanSave();
    }

    public void whitelistEnabled(final boolean value) {
        whitelistEnabled = value;
        validateCanSave();
    }

    public void autorunEnabled(final boolean value) {
        autorunEnabled = value;
        validateCanSave();
    }

    public void triggerAt(final int hour, final int minute) {
        this.hour = hour;
        this.minute = minute;
        toTriggerAt = new TriggerAt(hour, minute);
        // Publishes the new time to the view before checking again. Example: with 8:00 loaded,
        // triggerAt(9, 0) makes canSave true.
        triggerAt.onNext(toTriggerAt);
        validateCanSave();
    }

    private boolean validateCanSave() {
        // True only when settings are loaded and at least one of the five edited values differs
        // from them.
        if (
                currentMeshSettings != null &&
                        (
                                hour != currentMeshSettings.autorunAtHours ||
                                        minute != currentMeshSettings.autorunAtMinutes ||
                                        autorunAsServer != currentMeshSettings.autorunAsServer ||
                                        whitelistEnabled != currentMeshSettings.whitelistEnabled ||
                                        autorunEnabled != currentMeshSettings.autorunEnabled
                        )
        ) {
            canSave.onNext(true);

            return true;
        } else {
            canSave.onNext(false);

            return false;
        }
    }

    private void setSchedulers() {
        // Clears both roles first, so switching from server to client, or turning autorun off,
        // leaves no old alarm behind.
        meshScheduler.cancelAlarms();
        if (autorunEnabled && toTriggerAt != null && hour != -1 && minute != -1) {
            // The alarm first fires at the next occurrence of the time after now, then every
            // getRepeatDuration milliseconds.
            meshScheduler.setRepeatingAlarm(
                    autorunAsServer ? "server" : "client",
                    toTriggerAt.getNextDate(new Date()).getTime(),
                    toTriggerAt.getRepeatDuration()
            );
        }
    }
}
