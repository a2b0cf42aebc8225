/*
 * Base class for per-module exporters. A subclass implements generate, and doExport wraps it in a
 * Maybe that calls generate on Schedulers.io() only when something subscribes.
 */
package de.dortevo.university.mobile.languageapplication.exchange;

import de.dortevo.university.mobile.languageapplication.data.entity.DataEntity;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

abstract public class Exportable<T extends DataEntity> {

    protected abstract List<T> generate() throws ExportFailedException;

    public Maybe<List<T>> doExport() {
        return Maybe.fromCallable(new Callable<List<T>>() {
            @Override
            public List<T> call() throws ExportFailedException {
                // If generate returns null, the Maybe completes empty. If generate throws, the
                // exception becomes the Maybe's error signal.
                return generate();
            }
        }).subscribeOn(Schedulers.io());
    }


}
