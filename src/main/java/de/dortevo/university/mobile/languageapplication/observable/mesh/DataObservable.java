/*
 * Wraps the mesh settings, whitelist and log DAO calls in RxJava Maybe sources that run on the IO
 * scheduler. Each method builds a Maybe from a Callable, so the DAO call runs once per
 * subscription, not when the method is called. The DAO work is moved off the subscribing thread by
 * subscribeOn(Schedulers.io()). Fetch methods complete empty when their DAO call returns null,
 * because Maybe.fromCallable treats null as no value. Store and delete methods echo their argument
 * so callers can chain on the written data.
 */
package de.dortevo.university.mobile.languageapplication.observable.mesh;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.MeshLogDao;
import de.dortevo.university.mobile.languageapplication.data.dao.MeshSettingsDao;
import de.dortevo.university.mobile.languageapplication.data.dao.MeshWhitelistDao;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshLog;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshSettings;
import de.dortevo.university.mobile.languageapplication.data.entity.MeshWhitelist;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {

    /**
     * The three DAOs are set once in the constructor and used by every Callable below.
     */
    private final MeshSettingsDao meshSettingsDao;
    private final MeshWhitelistDao meshWhitelistDao;
    private final MeshLogDao meshLogDao;

    public DataObservable(final MeshSettingsDao meshSettingsDao,
                          final MeshWhitelistDao meshWhitelistDao,
                          final MeshLogDao meshLogDao) {
        this.meshSettingsDao = meshSettingsDao;
        this.meshWhitelistDao = meshWhitelistDao;
        this.meshLogDao = meshLogDao;
    }

    /**
     * Looks up the ApplicationDatabase through Fi.get once for each DAO and hands the DAOs to the
     * main constructor.
     */
    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class).meshSettingsDao(),
                Fi.get(ApplicationDatabase.class).meshWhitelistDao(),
                Fi.get(ApplicationDatabase.class).meshLogDao()
        );
    }

    /**
     * A null return from fetch() makes this Maybe complete without a value, which
     * MeshObservable.fetchSettings turns into default settings.
     */
    public Maybe<MeshSettings> fetchSettings() {
        return Maybe.fromCallable(
                new Callable<MeshSettings>() {
                    @Override
                    public MeshSettings call() {
                        return meshSettingsDao.fetch();
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the same instance that was passed in after store() returns, so the caller sees what it
     * wrote without reading it back.
     */
    public Maybe<MeshSettings> storeSettings(final MeshSettings meshSettings) {
        return Maybe.fromCallable(
                new Callable<MeshSettings>() {
                    @Override
                    public MeshSettings call() {
                        meshSettingsDao.store(meshSettings);

                        return meshSettings;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Emits whatever list fetchAll() returns, and completes empty only if the DAO returns null.
     */
    public Maybe<List<MeshWhitelist>> fetchWhitelisted() {
        return Maybe.fromCallable(
                new Callable<List<MeshWhitelist>>() {
                    @Override
                    public List<MeshWhitelist> call() {
                        return meshWhitelistDao.fetchAll();
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    public Maybe<List<MeshLog>> fetchLogs() {
        return Maybe.fromCallable(
                new Callable<List<MeshLog>>() {
                    @Override
                    public List<MeshLog> call() {
                        return meshLogDao.fetchAll();
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Calls store once per element, in list order, then emits the given list; an empty list makes
     * no DAO call and emits the empty list.
     */
    public Maybe<List<MeshWhitelist>> storeWhitelisted(final List<MeshWhitelist> whitelisted) {
        return Maybe.fromCallable(
                new Callable<List<MeshWhitelist>>() {
                    @Override
                    public List<MeshWhitelist> call() {
                        // An exception thrown by store ends the loop there and reaches the
                        // subscriber as an error instead of the list.
                        for (MeshWhitelist netWhitelisted : whitelisted) {
                            meshWhitelistDao.store(netWhitelisted);
                        }

                        return whitelisted;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Works like storeWhitelisted: one store call per log in list order, then the same list is
     * emitted.
     */
    public Maybe<List<MeshLog>> storeLogs(final List<MeshLog> logs) {
        return Maybe.fromCallable(
                new Callable<List<MeshLog>>() {
                    @Override
                    public List<MeshLog> call() {
                        for (MeshLog netLog : logs) {
                            meshLogDao.store(netLog);
                        }

                        return logs;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

    /**
     * Emits the argument after delete() returns, so a subscriber can remove that item from what it
     * shows.
     */
    public Maybe<MeshWhitelist> deleteWhitelist(final MeshWhitelist whitelist) {
        return Maybe.fromCallable(
                new Callable<MeshWhitelist>() {
                    @Override
                    public MeshWhitelist call() {
                        meshWhitelistDao.delete(whitelist);

                        return whitelist;
                    }
                }
        ).subscribeOn(Schedulers.io());
    }

}
