/*
 * Gives callers one entry point for mesh settings, whitelist and log data by delegating to the
 * mesh DataObservable. Only the settings fetch changes the result: it replaces an empty result
 * with default settings. Every other method returns the data layer's Maybe as it is, keeping its
 * lazy, IO-scheduler behaviour.
 */
package de.dortevo.university.mobile.languageapplication.observable.mesh;

import de.dortevo.university.mobile.languageapplication.data.entity.MeshLog;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;
import de.dortevo.university.mobile.languageapplication.data.tools.Meshed;

import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class MeshObservable {

    private final DataObservable dataObservable;

    public MeshObservable(final DataObservable dataObservable) {
        this.dataObservable = dataObservable;
    }

    /**
     * Obtains the mesh DataObservable through Fi.get.
     */
    public MeshObservable() {
        this(
                Fi.get(DataObservable.class)
        );
    }

    /**
     * defaultIfEmpty yields a Single and toMaybe converts it back, so this Maybe always emits a
     * value or an error and never completes empty; Meshed.getDefaultSettings() runs on each call
     * to this method, even when stored settings exist.
     */
    public Maybe<MeshSettings> fetchSettings() {
        return dataObservable.fetchSettings().defaultIfEmpty(
                Meshed.getDefaultSettings()
        ).toMaybe();
    }

    /**
     * Forwards unchanged, so the returned Maybe emits the stored settings object itself.
     */
    public Maybe<MeshSettings> storeSettings(final MeshSettings meshSettings) {
        return dataObservable.storeSettings(meshSettings);
    }

    public Maybe<List<MeshWhitelist>> fetchWhitelisted() {
        return dataObservable.fetchWhitelisted();
    }

    public Maybe<List<MeshWhitelist>> storeWhitelisted(final List<MeshWhitelist> whitelisted) {
        return dataObservable.storeWhitelisted(whitelisted);
    }

    public Maybe<MeshWhitelist> deleteWhitelist(final MeshWhitelist whitelist) {
        return dataObservable.deleteWhitelist(whitelist);
    }

    public Maybe<List<MeshLog>> fetchLogs() {
        return dataObservable.fetchLogs();
    }

    public Maybe<List<MeshLog>> storeLogs(final List<MeshLog> logs) {
        return dataObservable.storeLogs(logs);
    }

}
