/*
 * Adds two things on top of the spot configuration DataObservable: a switch to a secondary
 * database and checks that turn missing fetch results into errors. getDataObservable picks the
 * secondary instance while setDatabase has set one and resetDatabase has not cleared it, otherwise
 * the default one, and each public method asks it at the moment it is called. Fetches pass through
 * doOnEvent so an empty result fails with an Undefined exception, and the delete and disconnect
 * helpers chain a fetch into the write with flatMap, so a missing record stops the chain before
 * any write.
 */
package de.dortevo.university.mobile.languageapplication.observable.spotconfiguration;

import de.dortevo.university.mobile.languageapplication.data.ApplicationDatabase;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotClientConfiguration;
import de.dortevo.university.mobile.languageapplication.data.entity.SpotServerConfiguration;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SpotClientConfigurationUndefinedException;
import de.dortevo.university.mobile.languageapplication.observable.exceptions.SpotServerConfigurationUndefinedException;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.functions.BiConsumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.List;

import org.jalvavo.instancefactory.Fi;

public class SpotConfigurationObservable {
    /**
     * Null means use dataObservable; protected so subclasses can set or read it directly.
     */
    protected DataObservable secondaryDataObservable;

    private final DataObservable dataObservable;

    public SpotConfigurationObservable(final DataObservable dataObservable) {
        this.dataObservable = dataObservable;
    }

    public SpotConfigurationObservable() {
        this(Fi.get(DataObservable.class));
    }

    /**
     * Methods called after this use the default database again; Maybes already built keep the
     * instance they were built with.
     */
    public void resetDatabase() {
        secondaryDataObservable = null;
    }

    /**
     * Builds a fresh DataObservable over the named database's DAOs on each call, replacing any
     * earlier secondary one.
     */
    public void setDatabase(final String dbName) {
        ApplicationDatabase secondaryDatabase = ApplicationDatabase.getInstance(dbName);
        this.secondaryDataObservable = new DataObservable(
                secondaryDatabase.spotServerConfigurationDao(),
                secondaryDatabase.spotClientConfigurationDao()
        );
    }

    public Maybe<SpotServerConfiguration> fetchServer() {
        return getDataObservable()
                .fetchServer()
                .doOnEvent(new BiConsumer<SpotServerConfiguration, Throwable>() {
                    @Override
                    public void accept(final SpotServerConfiguration spotServerConfiguration, final Throwable throwable) throws SpotServerConfigurationUndefinedException {
                        // doOnEvent sees (value, null) on success, (null, null) on empty
                        // completion and (null, error) on failure, so this check fires for both of
                        // the latter; throwing here turns an empty completion into this error, and
                        // on an upstream error it is combined with the original one.
                        if (spotServerConfiguration == null) {
                            throw new SpotServerConfigurationUndefinedException();
                        }
                    }
                });
    }

    public Maybe<SpotClientConfiguration> fetchConnectedClient() {
        return getDataObservable()
                .fetchConnectedClient()
                .doOnEvent(new BiConsumer<SpotClientConfiguration, Throwable>() {
                    @Override
                    public void accept(final SpotClientConfiguration spotClientConfiguration, final Throwable throwable) throws SpotClientConfigurationUndefinedException {
                        // Same rule for the connected client: an empty result becomes
                        // SpotClientConfigurationUndefinedException.
                        if (spotClientConfiguration == null) {
                            throw new SpotClientConfigurationUndefinedException();
                        }
                    }
                });
    }

    public Maybe<List<SpotClientConfiguration>> fetchAllNotConnectedClients() {
        return getDataObservable()
                .fetchAllNotConnectedClients()
                .doOnEvent(new BiConsumer<List<SpotClientConfiguration>, Throwable>() {
                    @Override
                    public void accept(final List<SpotClientConfiguration> spotClientConfigurations, final Throwable throwable) throws SpotClientConfigurationUndefinedException {
                        // Only a null list fails here; an empty list counts as a value and passes
                        // through unchanged.
                        if (spotClientConfigurations == null) {
                            throw new SpotClientConfigurationUndefinedException();
                        }
                    }
                });
    }

    public Maybe<List<SpotClientConfiguration>> fetchAllClients() {
        return getDataObservable()
                .fetchAllClients()
                .doOnEvent(new BiConsumer<List<SpotClientConfiguration>, Throwable>() {
                    @Override
                    public void accept(final List<SpotClientConfiguration> spotClientConfigurations, final Throwable throwable) throws SpotClientConfigurationUndefinedException {
                        // Same check as for the not-connected list.
                        if (spotClientConfigurations == null) {
                            throw new SpotClientConfigurationUndefinedException();
                        }
                    }
                });
    }

    /**
     * Writes skip the null checks and go straight to whichever DataObservable is current.
     */
    public Maybe<SpotServerConfiguration> store(final SpotServerConfiguration spotServerConfiguration) {
        return getDataObservable()
                .store(spotServerConfiguration);
    }

    public Maybe<SpotClientConfiguration> store(final SpotClientConfiguration spotClientConfiguration) {
        return getDataObservable()
                .store(spotClientConfiguration);
    }

    public Maybe<SpotServerConfiguration> delete(final SpotServerConfiguration spotServerConfiguration) {
        return getDataObservable()
                .delete(spotServerConfiguration);
    }

    public Maybe<SpotClientConfiguration> delete(final SpotClientConfiguration spotClientConfiguration) {
        return getDataObservable()
                .delete(spotClientConfiguration);
    }

    /**
     * If no server is stored, fetchServer fails with its Undefined exception and delete is never
     * called. The delete inside apply asks getDataObservable again only when the fetched value
     * arrives, not when deleteServer is called.
     */
    public Maybe<SpotServerConfiguration> deleteServer() {
        return fetchServer()
                .flatMap(new Function<SpotServerConfiguration, MaybeSource<SpotServerConfiguration>>() {
                    @Override
                    public MaybeSource<SpotServerConfiguration> apply(final SpotServerConfiguration spotServerConfiguration) {
                        return delete(spotServerConfiguration);
                    }
                });
    }

    public Maybe<SpotClientConfiguration> deleteConnectedClient() {
        return fetchConnectedClient()
                .flatMap(new Function<SpotClientConfiguration, MaybeSource<SpotClientConfiguration>>() {
                    @Override
                    public MaybeSource<SpotClientConfiguration> apply(final SpotClientConfiguration spotClientConfiguration) {
                        return delete(spotClientConfiguration);
                    }
                });
    }

    public Maybe<List<SpotClientConfiguration>> deleteAllNotConnectedClients() {
        return fetchAllNotConnectedClients()
                .flatMap(new Function<List<SpotClientConfiguration>, MaybeSource<List<SpotClientConfiguration>>>() {
                    @Override
                    public MaybeSource<List<SpotClientConfiguration>> apply(final List<SpotClientConfiguration> spotClientConfigurations) {
                        // One delete Maybe per fetched client; none of them runs until concat
                        // subscribes to it.
                        List<Maybe<SpotClientConfiguration>> deleteOperations = new ArrayList<>();
                        for (SpotClientConfiguration spotClientConfiguration : spotClientConfigurations) {
                            deleteOperations.add(
                                    delete(spotClientConfiguration)
                            );
                        }

                        // concat subscribes to each delete only after the previous one finishes,
                        // so deletes run one at a time in list order and the first error stops the
                        // rest. toList gathers the emitted clients, so an empty fetched list
                        // yields an empty list, and toMaybe turns that Single back into a Maybe to
                        // fit flatMap.
                        return Maybe
                                .concat(deleteOperations)
                                .toList()
                                .toMaybe();
                    }
                });
    }

    /**
     * Fetch, then disconnect by name; with no connected client the chain fails before the DAO's
     * disconnect is reached.
     */
    public Maybe<SpotClientConfiguration> disconnectConnectedClient() {
        return fetchConnectedClient()
                .flatMap(new Function<SpotClientConfiguration, MaybeSource<SpotClientConfiguration>>() {
                    @Override
                    public MaybeSource<SpotClientConfiguration> apply(final SpotClientConfiguration spotClientConfiguration) {
                        return getDataObservable().disconnect(spotClientConfiguration);
                    }
                });
    }

    /**
     * No fetch comes first, so this emits true even when nothing was connected.
     */
    public Maybe<Boolean> disconnectAll() {
        return getDataObservable().disconnectAll();
    }

    /**
     * Read at call time, so a switch by setDatabase affects only Maybes built afterwards.
     */
    protected DataObservable getDataObservable() {
        return secondaryDataObservable != null ? secondaryDataObservable : dataObservable;
    }
}
