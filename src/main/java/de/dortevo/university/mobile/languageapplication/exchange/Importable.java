/*
 * Base class for per-module importers. A subclass implements merge and may call log to record
 * changes into the optional DiffLog. doImport defers merge to subscription time on
 * Schedulers.io(). Because merge returns a primitive boolean, the Maybe always emits a value or an
 * error and never completes empty.
 */
package de.dortevo.university.mobile.languageapplication.exchange;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;
import de.dortevo.university.mobile.languageapplication.exchange.log.DiffLog;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

abstract public class Importable<T extends DataEntity> {


    protected final DiffLog diffLog;


    protected abstract boolean merge(final List<T> list) throws ImportFailedException;


    /**
     * Without a DiffLog, log calls record nothing.
     */
    public Importable() {
        this(null);
    }

    public Importable(final DiffLog diffLog) {
        this.diffLog = diffLog;
    }


    @SuppressWarnings("WeakerAccess")
    protected void log(final String action, final DataEntity object) {
        // This null check is what makes the no-argument constructor usable; subclasses can call
        // log unconditionally.
        if (diffLog != null) {
            diffLog.records.add(new DiffLog.Record(action, object));
        }
    }


    public Maybe<Boolean> doImport(final List<T> list) {
        return Maybe.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws ImportFailedException {
                return merge(list);
            }
        }).subscribeOn(Schedulers.io());
    }


    /**
     * Importer reads this after each import and copies its records into its own log; the result
     * may be null.
     */
    public DiffLog getDiffLog() {
        return diffLog;
    }


}
