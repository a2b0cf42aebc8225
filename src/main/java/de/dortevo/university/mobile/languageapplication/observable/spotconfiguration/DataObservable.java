/*
 * Wraps each read and write of the server and client spot configuration DAOs in a lazy RxJava
 * Maybe, whose work runs on the io scheduler only once something subscribes. Both DAOs are set
 * once in the constructor and shared by every method; nothing else is kept between calls. Reads
 * complete empty when the DAO gives null, writes emit the very object they were handed, and any
 * exception thrown by a DAO reaches the subscriber as an error. SpotConfigurationObservable builds
 * on these Maybes and may hold a second instance bound to another database.
 */
package de.dortevo.university.mobile.languageapplication.observable.spotconfiguration;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.dao.SpotClientConfigurationDao;
import de.dortevo.university.mobile.languageapplication.data.dao.SpotServerConfigurationDao;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.jalvavo.instancefactory.Fi;

public class DataObservable {
    private final SpotServerConfigurationDao spotServerConfigurationDao;
    private final SpotClientConfigurationDao spotClientConfigurationDao;

    /**
     * Takes the DAOs directly, so an instance can be bound to any database that provides them;
     * SpotConfigurationObservable uses this for its secondary database.
     */
    public DataObservable(
            final SpotServerConfigurationDao spotServerConfigurationDao,
            final SpotClientConfigurationDao spotClientConfigurationDao
    ) {
        this.spotServerConfigurationDao = spotServerConfigurationDao;
        this.spotClientConfigurationDao = spotClientConfigurationDao;
    }

    /**
     * Takes both DAOs from the ApplicationDatabase returned by Fi.get, calling it once for each
     * DAO.
     */
    public DataObservable() {
        this(
                Fi.get(ApplicationDatabase.class).spotServerConfigurationDao(),
                Fi.get(ApplicationDatabase.class).spotClientConfigurationDao()
        );
    }

    /**
     * The DAO runs only on subscription and on an io thread, so the result also arrives on that
     * thread unless the subscriber moves it. A null from fetch makes the Maybe complete without a
     * value rather than fail.
     */
    public Maybe<SpotServerConfiguration> fetchServer() {
        return Maybe
                .fromCallable(new Callable<SpotServerConfiguration>() {
                    @Override
                    public SpotServerConfiguration call() {
                        return spotServerConfigurationDao.fetch();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Same pattern as fetchServer: a null from fetchConnected becomes an empty completion.
     */
    public Maybe<SpotClientConfiguration> fetchConnectedClient() {
        return Maybe
                .fromCallable(new Callable<SpotClientConfiguration>() {
                    @Override
                    public SpotClientConfiguration call() {
                        return spotClientConfigurationDao.fetchConnected();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * A null list completes empty; an empty list is a value and is emitted as such.
     */
    public Maybe<List<SpotClientConfiguration>> fetchAllNotConnectedClients() {
        return Maybe
                .fromCallable(new Callable<List<SpotClientConfiguration>>() {
                    @Override
                    public List<SpotClientConfiguration> call() {
                        return spotClientConfigurationDao.fetchAllNotConnected();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<List<SpotClientConfiguration>> fetchAllClients() {
        return Maybe
                .fromCallable(new Callable<List<SpotClientConfiguration>>() {
                    @Override
                    public List<SpotClientConfiguration> call() {
                        return spotClientConfigurationDao.fetchAll();
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits the same instance it was given once the DAO call returns, not a copy read back from
     * storage; if the DAO throws, the subscriber gets the error and nothing is emitted.
     */
    public Maybe<SpotServerConfiguration> store(final SpotServerConfiguration spotServerConfiguration) {
        return Maybe
                .fromCallable(new Callable<SpotServerConfiguration>() {
                    @Override
                    public SpotServerConfiguration call() {
                        spotServerConfigurationDao.store(spotServerConfiguration);
                        return spotServerConfiguration;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<SpotClientConfiguration> store(final SpotClientConfiguration spotClientConfiguration) {
        return Maybe
                .fromCallable(new Callable<SpotClientConfiguration>() {
                    @Override
                    public SpotClientConfiguration call() {
                        spotClientConfigurationDao.store(spotClientConfiguration);
                        return spotClientConfiguration;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Deletion works the same way and likewise echoes the argument back.
     */
    public Maybe<SpotServerConfiguration> delete(final SpotServerConfiguration spotServerConfiguration) {
        return Maybe
                .fromCallable(new Callable<SpotServerConfiguration>() {
                    @Override
                    public SpotServerConfiguration call() {
                        spotServerConfigurationDao.delete(spotServerConfiguration);
                        return spotServerConfiguration;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    public Maybe<SpotClientConfiguration> delete(final SpotClientConfiguration spotClientConfiguration) {
        return Maybe
                .fromCallable(new Callable<SpotClientConfiguration>() {
                    @Override
                    public SpotClientConfiguration call() {
                        spotClientConfigurationDao.delete(spotClientConfiguration);
                        return spotClientConfiguration;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Only the name is handed to the DAO, so that field alone reaches it; the emitted object is
     * the argument itself and is not changed here. A null argument fails inside the callable and
     * becomes an error.
     */
    public Maybe<SpotClientConfiguration> disconnect(final SpotClientConfiguration spotClientConfiguration) {
        return Maybe
                .fromCallable(new Callable<SpotClientConfiguration>() {
                    @Override
                    public SpotClientConfiguration call() {
                        spotClientConfigurationDao.disconnect(spotClientConfiguration.name);
                        return spotClientConfiguration;
                    }
                })
                .subscribeOn(Schedulers.io());
    }

    /**
     * Emits true whenever the DAO call returns and an error otherwise, so false is never emitted.
     */
    public Maybe<Boolean> disconnectAll() {
        return Maybe
                .fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        spotClientConfigurationDao.disconnectAll();
                        return true;
                    }
                })
                .subscribeOn(Schedulers.io());
    }
}
